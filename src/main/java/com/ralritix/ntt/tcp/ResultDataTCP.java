package com.ralritix.ntt.tcp;

import com.ralritix.ntt.ResultData;

/**
 * Data container used for local and remote reporting over control connection.
 *
 */
public class ResultDataTCP extends ResultData{

	/**
	 * Amount of bytes actually sent during TCP write over all the sessions.
	 */
	public long sentBytes = 0;

	/**
	 * Amount of bytes received during TCP read over all the sessions.
	 */
	public long receivedBytes = 0;

	/**
	 * Add another result data to existing
	 * 
	 * @param data 
	 * result data
	 */
	public void add(ResultDataTCP data)
	{
		// Counts are summed, while times are widened to cover the earliest start and the latest
		// end.
		sentBytes += data.sentBytes;
		receivedBytes += data.receivedBytes;
		
		// A start of 0 means unset: an unset target takes any start, and an unset source never
		// replaces a set one.
		if ( (data.startTime>0 && data.startTime < this.startTime) || this.startTime==0 )
			this.startTime = data.startTime;
		
		// End times only move later; an end of 0 is ignored.
		if ( data.endTime > 0 && this.endTime < data.endTime)
			this.endTime = data.endTime;
	}
	
	@Override
	public String getTitlesForConsole() {
		String separator = "\t";
		return "Time"+separator+"Snd(B)"+separator+"Rcv(B)";
	}

	@Override
	public String getTextForConsole() {
		String separator = " ";
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder
		.append("Time: ").append(endTime - startTime).append(separator)
		.append("Snd: ").append(sentBytes).append(separator)
		.append("Rcv: ").append(receivedBytes)
		;
		return strBuilder.toString();
	}

}
