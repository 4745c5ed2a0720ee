package com.ralritix.ntt.udp;

/**
 * Tracks received UDP sequence numbers and derives lost, out-of-order and duplicate counts,
 * keeping a 100-slot circular window of recent arrivals (1 = received, 0 = assumed lost, >1 =
 * received plus duplicates).
 */
public class SessionResultUDP {
	
	private final int BUFFER_SIZE = 100;
	
	/**
	 * Result Data for this session
	 */
	private ResultDataUDP data;
	
	/**
	 * expected sequence number for next packet.
	 */
	private int expectedSequenceNumber;
	
	/**
	 * Working buffer - used to calculate received packets.
	 */
	private int[] workingBuffer;
	
	/**
	 * Working buffer size. 
	 */
	private int bufferSize;
	
	/**
	 * Index of expected next packet in circular buffer
	 */
	private int expectedBufferIndex;
	
	/**
	 * Getter
	 * @return data
	 */
	public ResultDataUDP getData() {
		return data;
	}
	
	/**
	 * Setter
	 * @param data
	 */
	public void setData(ResultDataUDP data) {
		this.data = data;
	}
	
	/**
	 * Update start time.
	 */
	public void startTimer(){
		data.startTime = data.endTime = System.currentTimeMillis();
	}
	
	public SessionResultUDP(){
		data = new ResultDataUDP();
		bufferSize = BUFFER_SIZE;
		workingBuffer = new int[bufferSize];
	}
	
	/**
	 * adding a sequence number to the buffer
	 * @param receivedSequenceNumber
	 */
	public void addReceivedPacket(int receivedSequenceNumber){
		
		//update end time = now
		data.endTime = System.currentTimeMillis();
		
		//update total received
		data.receivedPackets = data.receivedPackets + 1;
		
		//if received packet sequence number is smaller than expected, we count that as a OOO or duplicate packet.
		//we only keep BUFFER_SIZE previous packets in the buffer, so if the sequence number is older than we assume OOO.
		if (receivedSequenceNumber<expectedSequenceNumber-bufferSize){
			data.outOfOrderPackets = data.outOfOrderPackets + 1;
			//decrease lost packet counter, assuming we count this as OOO.
			data.lostPackets = data.lostPackets - 1;
			System.out.println("Received VERY late packet - assuming OOO");
			return;
		}
		
		//update OOO and lost packet counters
		if (receivedSequenceNumber==expectedSequenceNumber){
			expectedSequenceNumber = receivedSequenceNumber + 1;
			addNormalPacketToBuffer(receivedSequenceNumber);
		} 

		else if (receivedSequenceNumber>expectedSequenceNumber){
			//highly unlikely - assume one whole gap = skip all unreceived gaps
			data.lostPackets = data.lostPackets + (receivedSequenceNumber - expectedSequenceNumber);
			//update buffer according to gap size
			addEarlyPacketToBuffer(receivedSequenceNumber);
			//new expected is the received sequence number + 1
			expectedSequenceNumber = receivedSequenceNumber + 1;
		}

		else{ //receivedSequenceNumber<expectedSequenceNumber
			//the packet arrived too late - either OOO or duplicate
			//if expected sequence number was incremented lost counter than
			//a later sequence number has arrived, so incrementing OOO counter.
			//if expected sequence number wasn't incremented than this is
			//a duplicate packet - no need to update OOO counter but update
			//duplicate counter.
			if (receivedSequenceNumber+1 != expectedSequenceNumber){
				data.outOfOrderPackets = data.outOfOrderPackets + 1;
			}
			//update buffer for late packet
			addLatePacketToBuffer(receivedSequenceNumber);
		}
	}
	
	/**
	 * Add a new packet received in order to working buffer.
	 * @param incomingIndex
	 */
	private void addNormalPacketToBuffer(int incomingIndex){
		//we want a circular buffer so getting the modulus of buffer
		int modulusIncomingIndex = bufferIndexOf(incomingIndex);
		
		// Only in-order arrivals reach here, so the slot should always equal expectedBufferIndex;
		// a mismatch means the index and sequence tracking have drifted apart.
		if (expectedBufferIndex==modulusIncomingIndex){
			//this set the arrived number to be also in the modulus range
			//  because there's no need to zero the buffer
			workingBuffer[expectedBufferIndex] = 1;
			expectedBufferIndex = (expectedBufferIndex + 1) % bufferSize;
		}
		else System.out.println("Error in SessionResult - wrong buffer index calculations! expected: "
				+expectedBufferIndex+" received "+incomingIndex+"modulus: "+modulusIncomingIndex);	
	}
	
	/**
	 * Add a new packet that arrived too early, normal arrival ordering was ignored because of intermediate losses.
	 * In this tool we want the buffer to approximate the real received data - meaning all lost packets will be assumed
	 * lost and the assumed received data added to the buffer.
	 * @param incomingIndex
	 */
	private void addEarlyPacketToBuffer(int incomingIndex){
		//we want a circular buffer so getting the modulus of buffer
		int modulusIncomingIndex = bufferIndexOf(incomingIndex);
		
		//fix buffer if needed
		if (incomingIndex<=expectedSequenceNumber+bufferSize){
			//get number of cells to clear
			int numberOfCellsToClear = incomingIndex-expectedSequenceNumber;
			//set those cells to false because we assume those packets are lost.
			for (int i=0;i<numberOfCellsToClear;i++){
				// Cleared slots may hold marks from packets a full window earlier, so they must be
				// reset before later arrivals are judged as lost or duplicate.
				workingBuffer[(expectedBufferIndex+i)%bufferSize]=0;
			}
		} else { //incomingIndex is too large for our buffer, so clear and start from new position
			workingBuffer = new int[bufferSize];
		}
		
		//update buffer location that the new packet received
		workingBuffer[modulusIncomingIndex] = 1;
		//the next expected is the next cell, but still need to make sure it's in the modulus scope
		expectedBufferIndex = (modulusIncomingIndex + 1) % bufferSize;	
	}
	
	/**
	 * Add a new packet received in the arrived time is earlier then expected, but later than the last successful
	 * arrived packet.
	 * @param incomingIndex
	 */
	private void addLatePacketToBuffer(int incomingIndex){
		//we want a circular buffer so getting the modulus of buffer
		int modulusIncomingIndex = bufferIndexOf(incomingIndex);
		
		//check if there isn't a duplicate packet (in range of 100 last packets at least)
		if (workingBuffer[modulusIncomingIndex]==0){
			//this packet was falsely calculated as lost, and perhaps could not be fixed by the buffer.
			data.lostPackets = data.lostPackets - 1;
			workingBuffer[modulusIncomingIndex] = 1;
		} 
		else {
			data.duplicatePackets = data.duplicatePackets + 1;
			workingBuffer[modulusIncomingIndex] = workingBuffer[modulusIncomingIndex] + 1;
		}	
	}

	/**
	 * Maps a sequence number to its position in the circular buffer (always non-negative).
	 * @param sequenceNumber
	 * @return buffer index
	 */
	private int bufferIndexOf(int sequenceNumber){
		int index = sequenceNumber % bufferSize;
		return index < 0 ? index + bufferSize : index;
	}

	/**
	 * Sets the number of sent packets
	 * @param sequenceNumber
	 */
	public void setSentPackets(
			int sequenceNumber) {
		data.sentPackets = sequenceNumber;
	}

}
