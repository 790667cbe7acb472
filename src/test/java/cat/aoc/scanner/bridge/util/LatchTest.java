/*
 * Checks that Latch.unlocked releases every thread blocked in await: both waiters are first seen
 * WAITING, then each must end within 2 s of the unlock, and the 10 s timeout catches a hang.
 */
package cat.aoc.scanner.bridge.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LatchTest {

	@Test(timeout = 10000)
	public void unlockedReleasesEveryWaiter() throws Exception {
		final Latch latch = new Latch();
		latch.locked();
		Thread[] waiters = new Thread[2];
		for (int i = 0; i < waiters.length; i++) {
			waiters[i] = new Thread(() -> {
				try {
					latch.await();
				} catch (InterruptedException e) {
				}
			});
			waiters[i].start();
		}
		for (Thread waiter : waiters) {
			while (waiter.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
		}
		latch.unlocked();
		for (Thread waiter : waiters) {
			waiter.join(2000);
			assertFalse(waiter.isAlive());
		}
	}
}
