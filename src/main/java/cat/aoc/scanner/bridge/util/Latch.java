/*
 * A reusable gate: locked() closes it, unlocked() opens it and wakes every waiter, and await()
 * blocks while it is closed. A non-empty released map lets await return at once without the
 * monitor.
 */
package cat.aoc.scanner.bridge.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Latch {

    private Map<Integer, Integer> released = new ConcurrentHashMap<Integer, Integer>(1);
    private Integer lock = new Integer(0);
    private volatile boolean latch = false;

    public void await() throws InterruptedException {
        if (released.isEmpty()) {
            while (latch) {
                // An interrupt is swallowed and latch is rechecked, so await returns only once the
                // gate opens.
                try {
                    synchronized (lock) {
                        // Rechecked under the lock, so an unlocked() after the loop's check is not missed.
                        if (latch) lock.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void unlocked() {
        synchronized (lock) {
            released.put(0, 0);
            latch = false;
            // Wakes every waiter.
            lock.notifyAll();
        }
    }

    public void locked() {
        synchronized (lock) {
            latch = true;
            released.clear();
        }
    }
}
