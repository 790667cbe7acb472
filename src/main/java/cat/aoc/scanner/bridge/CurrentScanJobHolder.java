/*
 * Holds the one scan job shared by the whole process behind the class lock. A non-null job means a
 * scan is in progress, and setting null or calling reset ends that state.
 */
package cat.aoc.scanner.bridge;

import cat.aoc.scanner.bridge.service.ScanJob;

public class CurrentScanJobHolder {

	private static ScanJob currentScanJob = null;
	
	public static synchronized ScanJob getCurrentScanJob() {
		return currentScanJob;
	}
	
	public static synchronized void setCurrentScanJob(ScanJob scanJob) {
		currentScanJob = scanJob;
	}
	
	public static synchronized void reset() {
		currentScanJob = null;
	}
	
	public static synchronized boolean isInProgress() {
		if (currentScanJob != null) {
			return true;
		}
		return false;
	}
	
}
