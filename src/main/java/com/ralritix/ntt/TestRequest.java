package com.ralritix.ntt;

/**
 * The test a client asks for. Sizes are in bytes, times in seconds and the send speed in bytes per
 * second; 0 means no such limit, or the session thread's own default.
 */
public class TestRequest {

	/**
	 * Direction of the test data: upload (client sends) or download (server sends).
	 */
	public enum DataFlowMode {
		UL, DL
	}

	public enum ProtocolType {
		TCP, UDP
	}

	// separates the fields of the text form
	public static final String separatingRegex = ":";

	private ProtocolType protocolType;
	private DataFlowMode dataFlowMode;
	private int numberOfSessions;
	private int transferSize;
	private int transferTime;
	private int dataChunkSize;
	private int socketSendBufferSize;
	private int packetSize;
	private int sendSpeed;

	/**
	 * Values are not checked here; Ntt.parseRequest checks the client's arguments, and the text
	 * form is not checked.
	 */
	public TestRequest(ProtocolType protocolType, DataFlowMode dataFlowMode, int numberOfSessions, int transferSize, int transferTime,
			int dataChunkSize, int socketSendBufferSize, int packetSize, int sendSpeed) {
		this.protocolType = protocolType;
		this.dataFlowMode = dataFlowMode;
		this.numberOfSessions = numberOfSessions;
		this.transferSize = transferSize;
		this.transferTime = transferTime;
		this.dataChunkSize = dataChunkSize;
		this.socketSendBufferSize = socketSendBufferSize;
		this.packetSize = packetSize;
		this.sendSpeed = sendSpeed;
	}

	/**
	 * Rebuilds a request from its text form.
	 * @param text as made by {@link #toString()}
	 * @throws RuntimeException when the text is no request
	 */
	public TestRequest(String text) {
		// The text must not contain ';', the control delimiter, since it travels as one field.
		// Fewer than nine fields throws ArrayIndexOutOfBoundsException; any extra fields are
		// ignored. A value that is not a number or an enum name throws IllegalArgumentException.
		String[] separatedValues = text.split(separatingRegex);
		protocolType = ProtocolType.valueOf(separatedValues[0]);
		dataFlowMode = DataFlowMode.valueOf(separatedValues[1]);
		numberOfSessions = Integer.valueOf(separatedValues[2]);
		transferSize = Integer.valueOf(separatedValues[3]);
		transferTime = Integer.valueOf(separatedValues[4]);
		dataChunkSize = Integer.valueOf(separatedValues[5]);
		socketSendBufferSize = Integer.valueOf(separatedValues[6]);
		packetSize = Integer.valueOf(separatedValues[7]);
		sendSpeed = Integer.valueOf(separatedValues[8]);
	}

	@Override
	public String toString() {
		// The field order here must match the text constructor, since the client sends this text
		// and the server parses it back.
		return protocolType + separatingRegex + dataFlowMode + separatingRegex + numberOfSessions + separatingRegex + transferSize
				+ separatingRegex + transferTime + separatingRegex + dataChunkSize + separatingRegex + socketSendBufferSize
				+ separatingRegex + packetSize + separatingRegex + sendSpeed;
	}

	public ProtocolType getProtocolType() {
		return protocolType;
	}

	public DataFlowMode getDataFlowMode() {
		return dataFlowMode;
	}

	public int getNumberOfSessions() {
		return numberOfSessions;
	}

	public int getTransferSize() {
		return transferSize;
	}

	public int getTransferTime() {
		return transferTime;
	}

	public int getDataChunkSize() {
		return dataChunkSize;
	}

	public int getSocketSendBufferSize() {
		return socketSendBufferSize;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getSendSpeed() {
		return sendSpeed;
	}
}
