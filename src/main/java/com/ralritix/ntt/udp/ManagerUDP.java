package com.ralritix.ntt.udp;

import com.ralritix.ntt.BasicManager;
import com.ralritix.ntt.ControlCommunicator;
import com.ralritix.ntt.ManagerReport;
import com.ralritix.ntt.NttReporter;
import com.ralritix.ntt.TestRequest;
import com.ralritix.ntt.logger.NttLogger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Shared client/server logic. Subclasses must fill sessions and results before calling
 * comunicationWithRemoteSide.
 */
public abstract class ManagerUDP extends BasicManager {

	// fields	

	protected TestRequest request;
	protected boolean stopCriteria = false;

	// resources for sessions
	protected DatagramSocket[] dataSockets;
	protected SessionResultUDP[] results;
	protected SessionThreadUDP[] sessions;

	// transfer statistics
	protected int numberOfPacketsToSend;
	// set when the test is aborted by the user
	protected volatile boolean userAbort = false;
		
	protected NttLogger logger = NttLogger.getInstance();
	NttReporter reporter = NttReporter.getInstance();

	private boolean isSendingFinished = false;
	private int instanceID;
	
	
	// constructor
	public ManagerUDP(int instanceID, TestRequest request, ControlCommunicator control, String clientID) {
		super();
		this.control = control;
		this.request = request;
		this.instanceID = instanceID;

		// calculate number of packets to send
		if (request.getTransferSize() > 0) {
			// Integer division truncates: a 1000 B transfer with 300 B packets gives 3.
			numberOfPacketsToSend = request.getTransferSize() / request.getPacketSize();
		}
		if (request.getTransferTime() > 0) {
			// Runs after the size branch, so a transfer time overrides a transfer size. Example:
			// 10 * 125000 / 1250 = 1000 packets.
			numberOfPacketsToSend = request.getTransferTime() * request.getSendSpeed() / request.getPacketSize();
		}

		// init report data
		report = new ManagerReport(clientID, request.getDataFlowMode(), request.getProtocolType());
		report.setTransferSize(request.getTransferSize());
		report.setTransferTime(request.getTransferTime());

		report.setPacketSize(request.getPacketSize());
		report.setTotalPacketsToSend(numberOfPacketsToSend);
	}

	/*
	 * Stops all session threads, interrupting those still running after the timeout
	 */
	protected void stopAllSessions() throws InterruptedException {
		// One 3000 ms budget covers all sessions, not 3000 ms each.
		final int sessionTimeout = 3000;

		// All stop flags are set before any join, so the sessions wind down in parallel. A null
		// sessions array throws NullPointerException here.
		for (SessionThreadUDP thread : this.sessions)
			if (thread != null)
				thread.setStopRun(true);

		long startTime = System.currentTimeMillis();
		for (SessionThreadUDP thread : this.sessions) {
			// a session thread may be null if it was not created
			if (thread != null)
				thread.join(Math.max(1, sessionTimeout - (System.currentTimeMillis() - startTime)));
			// interrupt all threads still running by this time
			if (System.currentTimeMillis() - startTime > sessionTimeout)
				if (thread != null && thread.isAlive()) {
					printToLog("Interrupting outlaw thread: " + thread.getThreadNumber());
					thread.interrupt();
				}
		}
	}

	/*
	 * Aborts the test at the user's request
	 */
	public void dispose() {
		// set userAbort flag
		// it means it was done by user, we need to tell remote side
		userAbort = true;
		// Only sets flags. The report loop sees userAbort at the start of its next cycle, up to
		// about a second later.
		setDisposing(true);
	}

	/*
	 * report after each second, and react for messages from remote side while
	 * doing so
	 */
	public void comunicationWithRemoteSide(boolean isClientSide) throws IOException, InterruptedException {
		// status
		setStatus(ManagerStatus.IN_PROGRESS);
		report.setStatus(this.getStatus());

		// Calculate if we running on sending side (and need to send reports an
		// close)
		boolean isSendingSide = ((isClientSide && request.getDataFlowMode() == TestRequest.DataFlowMode.UL) || (!isClientSide && request.getDataFlowMode() == TestRequest.DataFlowMode.DL));
		
		// timeouts
		control.setReceiveTimeout(50);
		control.setSendTimeout(10000);

		// time initializing
		long startSessionTime = System.currentTimeMillis();

		// initialize return data
		ResultDataUDP remoteData = null;
		ResultDataUDP localData = null;

		// communication with remote side
		while (!stopCriteria) {
			// start of this cycle (for scheduling)
			long startTime = System.currentTimeMillis();

			if (userAbort) {
				stopAllSessions();
				printToLog("Sending ABORT.");
				control.send(ControlCommunicator.ControlMessageType.ABORT + control.delimiter + "Connection was aborted by user.");
				stopCriteria = true;
				setStatus(ManagerStatus.ABORTED);
				setErrorMessage("Sending ABORT");
				return;
			}

			// collect data
			localData = collectLocalData();
			// send local report to remote side
			control.send(ControlCommunicator.ControlMessageType.REPORT + control.delimiter + localData.toString());
			
			try {
				// Ends only through SocketTimeoutException, stopCriteria, or a return.
				while (!stopCriteria) {
					// receive messages from remote side until the receive times out
					String message = control.receive();

					// check if connection was lost
					if (message == null) {
						printToLog("End Of Stream was received over control channel.");
						stopAllSessions();
						stopCriteria = true;
						setStatus(ManagerStatus.FAILED);
						setErrorMessage("End Of Stream was received over control channel");
						return;
					}

					// split message to parts
					String[] splittedMessage = message.split(control.delimiter);

					try {
						// A message with no second part throws ArrayIndexOutOfBoundsException,
						// which this catch does not handle.
						switch (ControlCommunicator.ControlMessageType.valueOf(splittedMessage[0])) {
						// ABORT
						case ABORT:
							printToLog("Remote ABORT: " + splittedMessage[1]);
							stopAllSessions();
							// disposing- remote abort.
							stopCriteria = true;
							setStatus(ManagerStatus.ABORTED);
							setErrorMessage("Remote ABORT: " + splittedMessage[1]);
							break;
						// REPORT
						case REPORT:
							remoteData = new ResultDataUDP(splittedMessage[1]);
							// in case this in sending side this report contains
							// info for reporting, we don't need anything
							// from there else
							if (isSendingSide) {
								localData = collectLocalData();
								remoteData.add(localData);
								report.setData(remoteData);
								reporter.report(report, instanceID);
							}
							break;
						// FINISH - remote side said it has finished it's part of the work and it the packet it sends
						// was counted for it's report
						case FINISH:
							printToLog("FINISH: packet was received.");
							remoteData = new ResultDataUDP(splittedMessage[1]);
							// at the end of loop local data must be updated
							// first
							// we need to be sure we received all packets
							// from there
							localData = collectLocalData();
							// Make sure for last packets received
							boolean packetsStillArriving = true;
							// Polls every second until the latest end time stops changing, meaning
							// no packet arrived during the last second.
							while (packetsStillArriving) {
								Thread.sleep(1000);
								ResultDataUDP newData = collectLocalData();
								if (localData.endTime == newData.endTime)
									packetsStillArriving = false;
								else
									localData = newData;
							}
							stopAllSessions();
							// Example: 1000 sent remotely and 980 received here gives 20 lost.
							localData.lostPackets = remoteData.sentPackets - localData.receivedPackets;
							// send local report as shut down ack
							printToLog("Sending FINISH_ACK.");
							control.send(ControlCommunicator.ControlMessageType.FINISH_ACK + control.delimiter + localData.toString());

							// wait one more second before finishing
							Thread.sleep(1000);
							stopCriteria = true;
							setStatus(ManagerStatus.FINISHED);
							break;
						// FINISH_ACK - remote side said it has received all
						// packets units it received FINISH message
						case FINISH_ACK:
							printToLog("FINISH_ACK: packet was received.");
							remoteData = new ResultDataUDP(splittedMessage[1]);
							// localData is whatever the last cycle collected before FINISH_ACK
							// arrived.
							remoteData.add(localData);
							printToLog(remoteData.getTextForConsole());

							report.setData(remoteData);
							reporter.report(report, instanceID);
							stopCriteria = true;
							setStatus(ManagerStatus.FINISHED);
							break;

						// Unknown type
						default:
							printToLog("Unexpected message: " + message);
							break;
						}
					} catch (IllegalArgumentException e) {
						printToLog("WRONG message type was received: " + Arrays.toString(splittedMessage));
					}
				}
			} catch (SocketTimeoutException e) {
				// no more messages in this cycle
			} catch (SocketException e) {
				// control connection was lost
				printToLog("ERROR: control connection was lost.");
				printToLog(e);
				stopAllSessions();
				stopCriteria = true;
				setStatus(ManagerStatus.FAILED);
				setErrorMessage("ERROR: control connection was lost");
				return;
			}
			
			// on sending side, check whether the transfer limits were reached
			if(!isSendingFinished && isSendingSide)  
			{
				// transfer size limit was reached
				if(request.getTransferSize()>0 && localData.sentPackets > (request.getTransferSize()/request.getPacketSize())) {
					printToLog("UDP transfer size limit was reached: requested "+ request.getTransferSize()+"(B), reached "+(localData.sentPackets * request.getPacketSize())+"(B).");
					isSendingFinished = true;
				}
				
				// transfer time limit was reached
				if(request.getTransferTime() >0 && (System.currentTimeMillis()-startSessionTime) >request.getTransferTime()*1000) {
					printToLog("UDP transfer time limit was reached:"+ (System.currentTimeMillis()-startSessionTime) +"(ms) passed, "+ request.getTransferTime()+"(s) requested.");
					isSendingFinished = true;
				}
				
				// stop the test if limit was reached
				if (isSendingFinished) {
					stopAllSessions();
					localData = collectLocalData();
					printToLog("Sending finish packet.");
					control.send(ControlCommunicator.ControlMessageType.FINISH + control.delimiter + localData.toString());
				}

			}

			// report on receiving side
			if (!isSendingSide) {
				// remoteData holds the latest REPORT from the sender and adds its sent count to
				// the local received counts.
				if (remoteData != null) 
					localData.add(remoteData);
				report.setData(localData);
				reporter.report(report, instanceID);
				
				// if we are in receiving side and the stop criteria was
				// selected locally we need to summarize
				if (stopCriteria)
					printToLog(localData.getTextForConsole());
			}

			// calculate current time of passing cycle, and lasting for second- ask
			// for sleep that time
			long sleepTime = 1000 - (System.currentTimeMillis() - startTime);
			if (sleepTime > 0)
				Thread.sleep(sleepTime);
		}
		printToLog("Report data: "+localData.getTextForConsole());
	}

	
	/*
	 * collect local data into ResultDataUDP
	 */
	private ResultDataUDP collectLocalData() {
		// collect data on sessions
		ResultDataUDP localData = new ResultDataUDP();
		// Every results entry must be non-null.
		for (SessionResultUDP result : results) {
			localData.add(result.getData());
		}

		return localData;
	}

	/*
	 * Message depend on context
	 */
	private void printToLog(String msg) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@" + msg);
	}

	/*
	 * Message exception depend on context
	 */
	private void printToLog(Exception e) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@", e);
	}

}
