package com.ralritix.ntt.tcp;

/**
 * Reporting object of an individual session.
 * all data is stored here in order to be available by server manager.
 * Result data store Bytes Sent/Received and statics in between.
 * 
 */
public class SessionResultTCP {
	/**
	 * Reporting object the statistics data for this thread
	 */
	private ResultDataTCP data;

	/**
	 * Constructor, creates empty result data
	 */
	public SessionResultTCP() {
		// Each session gets its own data object, which the manager sums over on each collect.
		super();
		data = new ResultDataTCP();
	}

	/**
	 * Getter for data object
	 * 
	 * @return report data result
	 */
	public ResultDataTCP getData() {
		return data;
	}

	/**
	 * Set a new result data
	 * 
	 * @param data
	 *            the data to set
	 */
	public void setData(ResultDataTCP data) {
		this.data = data;
	}

	/**
	 * Start timer - take system time
	 */
	public void startTimer() {
		// Setting end equal to start makes the elapsed time 0 until the first transfer.
		this.data.endTime = this.data.startTime = System.currentTimeMillis();
	}
}
