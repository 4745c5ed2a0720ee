package com.ralritix.ntt.udp;

import com.ralritix.ntt.TestRequest;
import com.ralritix.ntt.logger.NttLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One UDP test session: depending on RunMode it sends paced, sequence-numbered packets or receives
 * them into a SessionResultUDP, and closes its socket once stopped.
 */
public class SessionThreadUDP  extends Thread {

	/**
	 * The current thread number
	 */
	private int threadNumber=0;
	
	/**
	 * Packet type identifier
	 */
	private int PACKET_ID = 321237968;
	
	/**
	 * Trigger packet
	 */
	private int TRIGGER_PACKET = 0xfffffff3;
	
	/**
	 * The socket to send/receive 
	 */
	private DatagramSocket localSocket;
	
	/**
	 * Direction of data flow
	 */
	private RunMode mode; 
	
	/**
	 * Holds the test result of the session
	 */
	private SessionResultUDP result;
	
	/**
	 * Size of packet to receive/send
	 */
	private int packetSize;
	
	/**
	 * Holds the speed of sending in bytes per second.
	 */
	private int sendSpeed;
	
	/**
	 * The datagram packet creator for sending
	 */
	private DatagramPacket sendPacket;
	
	/**
	 * Data holder for send packet
	 */
	private byte[] sendData;
	
	/**
	 * The datagram packet creator for receiving
	 */
	private DatagramPacket receivePacket;
	
	/**
	 * Data holder for receive packet
	 */
	private byte[] receiveData;
	
	/**
	 * The IP of the remote session
	 */
	private InetAddress remoteIP;
	
	/**
	 * The port of the remote session
	 */
	private int remotePort;
	
	/**
	 * Will change to true when stop request received
	 */
	private AtomicBoolean stopRun;
	
	/**
	 * Logger 
	 */
	NttLogger logger = NttLogger.getInstance();
	
	private String remoteIdentificator;
	
	/**
	 * Constructor for packages received from server - creates a server session thread.
	 * No remote IP and port needed because its fetched from received packet.
	 * @param request
	 * @param localSocket
	 * @param result
	 * @param threadNumber
	 * @param remoteIdentificator
	 * @throws SocketException
	 */
	public SessionThreadUDP(TestRequest request, DatagramSocket localSocket, SessionResultUDP result, int threadNumber, String remoteIdentificator)
			throws SocketException {
		//the local socket to send and receive the packets.
		this.localSocket = localSocket;
		//the sessionResult to fill with results per session
		this.result = result;
		//size of packet to send/receive
		packetSize = request.getPacketSize();
		//set threadNumber
		this.setThreadNumber(threadNumber);
		//accordingly set the RunMode
		mode = (request.getDataFlowMode()==TestRequest.DataFlowMode.UL)?RunMode.SERVER_RECEIVE:RunMode.SERVER_SEND;
		//set sending speed
		sendSpeed = request.getSendSpeed()/request.getNumberOfSessions();
		//identification of the remote side for log messages
		this.remoteIdentificator = remoteIdentificator;
		stopRun = new AtomicBoolean(false);
	}
	
	/**
	 * Constructor for packages sent to client - creates a client session thread
	 * @param request
	 * @param result
	 * @param remoteIP
	 * @param remotePort
	 * @param threadNumber
	 * @param remoteIdentificator
	 * @throws SocketException
	 */
	public SessionThreadUDP(TestRequest request , SessionResultUDP result, InetAddress remoteIP, int remotePort, int threadNumber, String remoteIdentificator)
			throws SocketException {
		//creates a local socket to send and receive 
		this.localSocket = new DatagramSocket();
		//the sessionResult to fill with results per session
		this.result = result;
		//size of packet to send/receive
		packetSize = request.getPacketSize();
		//set threadNumber
		this.setThreadNumber(threadNumber);
		//accordingly set the RunMode
		mode = (request.getDataFlowMode()==TestRequest.DataFlowMode.UL)?RunMode.CLIENT_SEND:RunMode.CLIENT_RECEIVE;
		//remote client IP
		this.remoteIP = remoteIP;
		//remote client port
		this.remotePort = remotePort;
		//set sending speed
		sendSpeed = request.getSendSpeed()/request.getNumberOfSessions();
		//identification of the remote side for log messages
		this.remoteIdentificator = remoteIdentificator;
		stopRun = new AtomicBoolean(false);
	}

	@Override
	public void run() {
		
		//sets TOS of the socket
		try {
			// Value 8 is written to the IP traffic class (TOS) byte; failure is only logged and
			// the session continues.
			localSocket.setTrafficClass(8);
		} catch (SocketException e1) {
			printToLog(e1);
		}
		
		
		
		//run according to session params and status
		switch (mode){
		
			//the DL sending side
			case SERVER_SEND:
				//create the Holder for incoming packet data
				receiveData = new byte[packetSize];
				//create packet to receive the packet data
				receivePacket = new DatagramPacket(receiveData, packetSize);
				try {
					// Blocks with no timeout until the client's first packet; the reply address
					// comes from that packet.
					int packetNumber = receivePacket();
					if (packetNumber==TRIGGER_PACKET){
						printToLog("UDP thread #"+this.getThreadNumber()+": received trigger packet!");
						//get remote IP and port
						remoteIP = receivePacket.getAddress();
						remotePort = receivePacket.getPort();
						//create the Holder for outgoing packet data
						sendData = new byte[packetSize];
					    sendPacket = new DatagramPacket(sendData, packetSize, remoteIP , remotePort);
					    //start sending packets
					    send(BpsToNanoPerPacket(sendSpeed,packetSize));
					} else {
						printToLog("UDP thread #"+this.getThreadNumber()+": received wrong packet!");
						break;
					}
				} catch (IOException e) {
					printToLog("UDP thread #"+this.getThreadNumber()+":",e);
				}
				break;
			
			//the UL receiving side
			case SERVER_RECEIVE:
				//create the Holder for incoming packet data
				receiveData = new byte[packetSize];
				//create packet to receive the packet data
				receivePacket = new DatagramPacket(receiveData, packetSize);
				try {
				    //start receiving packets
					receive();
				} catch (IOException e) {
					printToLog("UDP thread #"+this.getThreadNumber()+":",e);
				}
				break;

			//the UL sending side
			case CLIENT_SEND:
				//create the Holder for outgoing packet data
				sendData = new byte[packetSize];
				//create packet to send the packet data
			    sendPacket = new DatagramPacket(sendData, packetSize, remoteIP , remotePort);
			    try {
			    	//remote IP and port already filled in constructor	
				    //start sending packets
					send(BpsToNanoPerPacket(sendSpeed, packetSize));
				} catch (IOException e) {
					printToLog("UDP thread #"+this.getThreadNumber()+":",e);
				}
				break;
			
			//the DL receiving side
			case CLIENT_RECEIVE:
				//create the Holder for outgoing packet data
				sendData = new byte[packetSize];
				//create packet to send the packet data
			    sendPacket = new DatagramPacket(sendData, packetSize, remoteIP , remotePort);
			    //create the Holder for incoming packet data
				receiveData = new byte[packetSize];
				//create packet to receive the packet data
				receivePacket = new DatagramPacket(receiveData, packetSize);
			    try {
			    	printToLog("UDP thread #"+this.getThreadNumber()+": sending trigger.");
			    	//send trigger packet to the server to initiate session
					sendPacket(TRIGGER_PACKET);
					printToLog("UDP thread #"+this.getThreadNumber()+": receiving packets");
					//start receiving packets
					receive();
				} catch (IOException e) {
					printToLog("UDP thread #"+this.getThreadNumber()+":",e);
				}
				break;
		}
		
		//after run finished close socket
		try {
			// Set just before closing, so it does not affect this already-bound socket; a failure
			// here also skips the "finished" log message.
			localSocket.setReuseAddress(true);
			printToLog("UDP thread #"+this.getThreadNumber()+": finished.");
		} catch (SocketException e){
		} 
		//finish run and close socket
		localSocket.close();	    
	}

	/**
	 * Calculate nanoseconds between two packets
	 * @param speedBps
	 * @param sizeByte
	 * @return
	 */
	private long BpsToNanoPerPacket(
			int speedBps, int sizeByte) {
		// Gap per packet = size*1e9/speed ns, e.g. 1000 bytes at 1,000,000 B/s gives 1,000,000 ns;
		// a zero speed throws ArithmeticException.
		return (long) (sizeByte * 1E09) / speedBps;
	}

	/**
	 * Starts controlled sending by adding a number to the byte array
	 * @param timeBetweenPackets
	 * @throws IOException
	 */
	private void send(long timeBetweenPackets) throws IOException {
		long startSendingTime;
		// Sequence numbers start at 0 to match the zero expected number in SessionResultUDP; after
		// 2^31 packets they overflow to negative values.
		int sequenceNumber = 0;
		int numberOfPacketsInBurst = 1;
		//check if there is a stop run flag raised
		while(!stopRun.get()){
			startSendingTime = System.nanoTime();
			//send [numberOfPacketsInBurst] in one burst.
			for (int i=0;i<numberOfPacketsInBurst;i++){
				//send packet
				sendPacket(sequenceNumber++);
				//update number of sent packets for results.
				result.setSentPackets(sequenceNumber);
			}
			//wait until the target time has passed since the last packet
			while (System.nanoTime()-startSendingTime<timeBetweenPackets){
				Thread.yield();
			}
		}
	}
	
	/**
	 * Receives until stopRun is set; the one-second timeout ensures the stop flag is checked at
	 * least once a second even with no traffic.
	 */
	private void receive() throws IOException {
		int packetNumber=0;
		//set timeout to receive operations
		localSocket.setSoTimeout(1000);
		//start measuring the session time
		result.startTimer();
		//check if there is a stop run flag raised
		while(!stopRun.get()){
			try {
				packetNumber = receivePacket(); 
				// -1 marks a packet that is not part of the session; a real sequence number of -1
				// would be dropped the same way.
				if (packetNumber!=-1)
					result.addReceivedPacket(packetNumber);
			} catch (SocketTimeoutException e){	
			}
		}
	}
	
	/**
	 * Send a packet
	 * @param sequenceNumber
	 * @throws IOException 
	 */
	private void sendPacket(int sequenceNumber) throws IOException {	
		//add packet type identification to sending data
		writeNumberToByteArray(sendData,PACKET_ID,4);
		//writes sequence number in 4 bytes starting at index = 0.
		writeNumberToByteArray(sendData,sequenceNumber,0);
		//sends the packet
		localSocket.send(sendPacket);
	}
	
	/**
	 * Receives packet - returns its sequence number, or -1 if it does not carry the packet type identifier.
	 * @return 
	 * @throws IOException 
	 */
	private int receivePacket() throws IOException {
		localSocket.receive(receivePacket);
		//if reached here then got a packet - need to check if it's part of session/is UDP packet
		if (readNumberFromByteArray(receivePacket.getData(),4)!=PACKET_ID)
			return -1;
		//packet verified as part of session! fetch sequence number and return.
		return readNumberFromByteArray(receivePacket.getData(),0);
	}

	/**
	 * Write 4 bytes of an integer to a byte array, starting on specific index.
	 * This method takes the value and sets it our byte by byte into the byte array.
	 * @param data
	 * @param value
	 * @param index
	 */
	private void writeNumberToByteArray(byte[] data, int value, int index){
		data[index] = (byte) (value >>> 24);
        data[index+1] = (byte) (value >>> 16);
        data[index+2] = (byte) (value >>> 8);
        data[index+3] = (byte) value;
	}
	
	/**
	 * Reads the 4 bytes starting at idx index, and converts them to an int.
	 * This method reads byte by byte and inserts them into an int.
	 * @param data
	 * @param index
	 * @return
	 */
	private int readNumberFromByteArray(byte[] data, int index){
		// Only the top byte keeps its sign, so the result rebuilds the original signed int
		// exactly.
		return (data[index]<<24)+((data[index+1] & 0xFF)<<16)+((data[index+2] & 0xFF)<<8)+(data[index+3] & 0xFF);
	}

	/**
	 * Getter
	 * @return stopRun
	 */
	public boolean isStopRun() {
		return stopRun.get();
	}

	/**
	 * Setter
	 * @param stopRun
	 */
	public void setStopRun(boolean stopRun) {
		this.stopRun.set(stopRun);
	}

	/**
	 * @return the threadNumber
	 */
	public int getThreadNumber() {
		return threadNumber;
	}

	/**
	 * @param threadNumber the threadNumber to set
	 */
	public void setThreadNumber(int threadNumber) {
		this.threadNumber = threadNumber;
	}
	
	/**
	 * Simple log print method.
	 * @param msg
	 */
	private void printToLog(String msg){
		logger.log(remoteIdentificator+ "@@" + msg);
	}
	
	/**
	 * Simple log print method.
	 * @param msg
	 * @param e
	 */
	private void printToLog(String msg, Exception e){
		logger.log(remoteIdentificator+ "@@" + msg,e);
	}
	
	/**
	 * Simple log print method.
	 * @param e
	 */
	private void printToLog(Exception e){
		logger.log(remoteIdentificator+ "@@", e);
	}

	

}
