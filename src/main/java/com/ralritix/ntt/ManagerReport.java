/*
 * Carries one manager's test to the reporter. The constructor fixes the client ID, the data flow
 * mode and the protocol. Status, the planned transfer figures and the latest ResultData are set
 * through setters as the test goes on. NttReporter prints each line from the three fixed fields
 * and the data's console text.
 */
package com.ralritix.ntt;

/**
 * What a manager reports: the test it runs, its status and its latest result data.
 */
public class ManagerReport {

	private String clientID;
	private TestRequest.DataFlowMode dataFlowMode;
	private TestRequest.ProtocolType protocolType;

	/**
	 * These are set only through the setters below, not by the constructor, so each stays 0 until
	 * set.
	 */
	private int transferSize;
	private int transferTime;
	private int packetSize;
	private int totalPacketsToSend;

	private BasicManager.ManagerStatus status;
	/**
	 * Null until setData is called; NttReporter.report dereferences it, so data must be set before
	 * a report is handed to the reporter.
	 */
	private ResultData data;

	public ManagerReport(String clientID, TestRequest.DataFlowMode dataFlowMode, TestRequest.ProtocolType protocolType) {
		this.clientID = clientID;
		this.dataFlowMode = dataFlowMode;
		this.protocolType = protocolType;
	}

	public String getClientID() {
		return clientID;
	}

	public TestRequest.DataFlowMode getDataFlowMode() {
		return dataFlowMode;
	}

	public TestRequest.ProtocolType getProtocolType() {
		return protocolType;
	}

	public ResultData getData() {
		return data;
	}

	public void setData(ResultData data) {
		this.data = data;
	}

	public void setStatus(BasicManager.ManagerStatus status) {
		this.status = status;
	}

	public void setTransferSize(int transferSize) {
		this.transferSize = transferSize;
	}

	public void setTransferTime(int transferTime) {
		this.transferTime = transferTime;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	public void setTotalPacketsToSend(int totalPacketsToSend) {
		this.totalPacketsToSend = totalPacketsToSend;
	}
}
