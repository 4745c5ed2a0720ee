package com.ralritix.ntt;

/**
 * Base of the test results that managers report: the time span of the transfer and its text for
 * the console.
 */
public abstract class ResultData {

	/**
	 * Start of the transfer in ms, 0 while unset.
	 */
	public long startTime = 0;

	/**
	 * Time of the last transfer in ms, 0 while unset.
	 */
	public long endTime = 0;

	/**
	 * @return column titles of the console text
	 */
	public abstract String getTitlesForConsole();

	/**
	 * @return one line of results for the console
	 */
	public abstract String getTextForConsole();
}
