/*
 * Holds UDP packet counters plus start and end times. add merges them, and the text form carries
 * them over the control channel. toString and the String constructor must agree on field order.
 */
package com.ralritix.ntt.udp;

import com.ralritix.ntt.ResultData;

public class ResultDataUDP extends ResultData {

	// fields
	public static final String separatingRegex = ":";

	public int sentPackets;
	public int receivedPackets;
	public int duplicatePackets;
	public int outOfOrderPackets;
	public int lostPackets; // calculated only after FIN

	/**
	 * Counters are summed, startTime keeps the earliest nonzero start and endTime the latest
	 * nonzero end: starting empty, adding starts 500 then 300 leaves 300, and a later 0 leaves it
	 * unchanged.
	 */
	public void add(ResultDataUDP data) {
		sentPackets += data.sentPackets;
		receivedPackets += data.receivedPackets;
		duplicatePackets += data.duplicatePackets;
		outOfOrderPackets += data.outOfOrderPackets;
		lostPackets += data.lostPackets;
		if ((data.startTime > 0 && data.startTime < startTime) || startTime == 0)
			startTime = data.startTime;
		if (data.endTime > 0 && endTime < data.endTime)
			endTime = data.endTime;
	}

	// default constructor
	public ResultDataUDP() {
		super();
		sentPackets = 0;
		receivedPackets = 0;
		duplicatePackets = 0;
		outOfOrderPackets = 0;
		lostPackets = 0;
		startTime = 0;
		endTime = 0;
	}

	/**
	 * Expects at least seven colon-separated numbers in toString order; fewer throws
	 * ArrayIndexOutOfBoundsException and non-numeric text NumberFormatException.
	 */
	public ResultDataUDP(String text) {
		super();
		String[] separatedValues = text.split(separatingRegex);
		sentPackets = Integer.valueOf(separatedValues[0]);
		receivedPackets = Integer.valueOf(separatedValues[1]);
		duplicatePackets = Integer.valueOf(separatedValues[2]);
		outOfOrderPackets = Integer.valueOf(separatedValues[3]);
		lostPackets = Integer.valueOf(separatedValues[4]);
		startTime = Long.valueOf(separatedValues[5]);
		endTime =  Long.valueOf(separatedValues[6]);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(sentPackets);
		buffer.append(separatingRegex);
		buffer.append(receivedPackets);
		buffer.append(separatingRegex);
		buffer.append(duplicatePackets);
		buffer.append(separatingRegex);
		buffer.append(outOfOrderPackets);
		buffer.append(separatingRegex);
		buffer.append(lostPackets);
		buffer.append(separatingRegex);
		buffer.append(startTime);
		buffer.append(separatingRegex);
		buffer.append(endTime);
		return buffer.toString();
	}
	
	

	@Override
	public String getTitlesForConsole() {
		return "Snd\tRcv\tLst\tDup\tOoo\tTime";
	}

	@Override
	public String getTextForConsole() {
		String separator = " ";
		StringBuilder buffer = new StringBuilder();
		buffer.append("Time: ");
		// Elapsed time is derived only from the merged start and end values, so it reads as 0
		// minus start when no end was recorded.
		buffer.append(endTime - startTime);
		buffer.append(separator);
		
		buffer.append("Snd: ");
		buffer.append(sentPackets);
		buffer.append(separator);
		
		buffer.append("Rcv: ");
		buffer.append(receivedPackets);
		buffer.append(separator);
		
		buffer.append("Lst: ");
		buffer.append(lostPackets);
		buffer.append(separator);
		
		buffer.append("Dup: ");
		buffer.append(duplicatePackets);
		buffer.append(separator);
		
		buffer.append("OOO: ");
		buffer.append(outOfOrderPackets);
		return buffer.toString();
	}
}
