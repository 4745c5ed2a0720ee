package com.ralritix.ntt;

/**
 * Prints the managers' reports on standard output, one line a report.
 */
public class NttReporter {

	/**
	 * A single reporter for all managers, so that they share one lock.
	 */
	private static final NttReporter instance = new NttReporter();

	private NttReporter() {
	}

	public static NttReporter getInstance() {
		return instance;
	}

	/**
	 * Called by every running manager about once a second, from several threads at once.
	 * @param report the manager's report
	 * @param instanceID the manager's instance, 0 on a server
	 */
	public synchronized void report(ManagerReport report, int instanceID) {
		// Synchronized, so reports from several managers print one after another. Throws
		// NullPointerException when the report has no data yet.
		System.out.println("[" + instanceID + "] " + report.getClientID() + " " + report.getProtocolType() + " "
				+ report.getDataFlowMode() + " " + report.getData().getTextForConsole());
	}
}
