package com.ralritix.ntt.tcp;

import com.ralritix.ntt.BasicManager;
import com.ralritix.ntt.ControlCommunicator;
import com.ralritix.ntt.ManagerReport;
import com.ralritix.ntt.NttReporter;
import com.ralritix.ntt.TestRequest;
import com.ralritix.ntt.logger.NttLogger;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Abstract class is responsible for TCP test management. <br>
 * {@link ServerManagerTCP} runs on server (listen side), data and control connections are initiated by the client (connect side).
 * <br>
 * Manager handles:
 * <ul>
 * <li>commands from remote side.</li>
 * <li>keep alive checks of the client (server side only).</li>
 * <li>transfer size and time limits.</li>
 * </ul>
 *
 */
public abstract class ManagerTCP extends BasicManager{
	/**
	 * Managed sessions initiated by client when TCP thread connects to server
	 * For a TCP server instances of this array initiated when manager is created.
	 */
	protected SessionThreadTCP[] sessions;

	/**
	 * Statistics. Helper array with statistics of all sessions.
	 */
	protected SessionResultTCP[] results;

	/**
	 * When set true all threads should stop and exit.
	 */
	protected boolean stopCriteria = false;

	/**
	 * User requested test configuration
	 */
	protected TestRequest request;

	/**
	 * Indicate user requested abort;
	 */
	protected volatile boolean userAbort = false;


	/**
	 * Set once a transfer size or time limit is reached, so FINISH is sent only once per manager.
	 */
	private boolean isSendingFinished = false;

	protected NttLogger logger = NttLogger.getInstance();
	NttReporter reporter = NttReporter.getInstance();


	// / Keep Alive Control /////////////////////////////////////
	/**
	 * When control receive timeout passed and no other control message was received, check if partner is alive by sending IS_ALIVE
	 */
	protected long connectionTimeoutCheck = 25000;
	/**
	 * If no ALIVE response after client was asked for it, terminate session.
	 */
	protected long keepAliveRespondTimeout = 60000;
	/**
	 * Last time ALIVE response was received.
	 */
	protected long isAliveStartTime = System.currentTimeMillis();
	/**
	 * Calculated time between now and ALIVE response.
	 */
	long timer = 0;
	/**
	 * Flag indicate that request for the alive status was ascended 
	 */
	protected boolean isWaitingForKeepAliveResponce = false;

	/**
	 * Passed to the reporter with every report so it can tell managers apart.
	 */
	private int instanceID;
	
	/**
	 * Locally collected data: Aggregated Bytes received and sent during session.
	 */
	private ResultDataTCP localData = null;
	
	// Constructor and destructor ///////////////////////////////
	/**
	 * Full constructor.<br>
	 * Creates Manager and its report.
	 * @param instanceID identifier used when reporting.
	 * @param request TestRequest that defining all the test requirements.
	 * @param control ControlCommunicator that will be used for test related messages exchange.
	 * @param clientID String that represent name of the client (<i>will become obsolete</i>).
	 */
	public ManagerTCP(int instanceID, TestRequest request, ControlCommunicator control, String clientID)
 {
		// Must be set before any printToLog call, since log lines are prefixed with the control
		// peer's address and port.
		this.control = control;
		this.request = request;
		this.instanceID = instanceID;
		// The report is created here so the communication loop can fill it with data on every
		// pass.
		report = new ManagerReport(clientID, request.getDataFlowMode(), request.getProtocolType());
		report.setTransferSize(request.getTransferSize());
		report.setTransferTime(request.getTransferTime());
	}

	/**
	 * Stops sessions in two phases: first flag every thread, then join each one, so they all wind
	 * down in parallel instead of one after another.
	 */
	protected void stopAllSessions() throws InterruptedException {
		printToLog("Closing data sessions.");
		// Budget in ms for the whole join phase, measured from startTime and not per thread.
		int timeout = 3000;

		// Tell all sessions to stop
		for (SessionThreadTCP thread : sessions) {
			if (thread != null)
				thread.setStopRun(true);
		}

		// Wait for threads to die, and kill them if they are not finished on time
		long startTime = System.currentTimeMillis();
		for (SessionThreadTCP thread : sessions) {
			if (thread != null) {
				thread.join(Math.max(1, timeout - (System.currentTimeMillis() - startTime)));
			}
			// Once 3000 ms have passed overall, threads still alive are interrupted instead of
			// waited on.
			if (System.currentTimeMillis() - startTime > timeout) {
				if (thread != null && thread.isAlive()) {
					printToLog("Interrupting outlaw thread: " + thread.getThreadNumber());
					thread.interrupt();
				}
			}
		}

		printToLog("Data sessions closed.");

	}


	/**
	 * Called by main application to force Manager exit. <br>
	 * Sets userAbort flag, the communication loop then stops the sessions and sends ABORT. <br>
	 * Marks the manager as disposing.
	 */
	@Override
	public void dispose() {
		// Only sets flags; the communication loop sees userAbort on its next pass (within about
		// one second), stops the sessions and sends ABORT.
		userAbort = true;
		this.setDisposing(true);

	}

	// Inner functionality //////////////////////////////////////////

	// Main communications with remote side ////////
	/**
	 * All communications with remote side (Server in TCP context, driven by Server side).
	 * 
	 * @param isClientSide
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void comunicationWithRemoteSide(boolean isClientSide) throws IOException, InterruptedException {
		// Status is copied into the report because the report is what gets sent to the reporter.
		setStatus(ManagerStatus.IN_PROGRESS);
		report.setStatus(getStatus());
		// Message received over ControlCommunicator
		String[] splittedMessage = null;

		// A short 50 ms receive timeout keeps the loop polling; timeouts land in the
		// SocketTimeoutException branch, which drives the keep-alive check.
		this.control.setReceiveTimeout(50);
		this.control.setSendTimeout(10000);
		
		// Session start time, used for the transfer time limit
		long startSessionTime = System.currentTimeMillis();
		
		long sleepTime = 0;

		// Loop untill user or remote side requests stop
		while (!stopCriteria) {
			// Start of this pass, used to pace the loop to about one pass per second.
			long startTime = System.currentTimeMillis();

			// SessionThreads are failed? Inform remote side and exit
			for (SessionThreadTCP thread : sessions) {
				// A failed thread on one pass makes the manager stop every session and abort the
				// whole test, once.
				if (thread != null && !thread.isOK()) {
					stopAllSessions();
					printToLog("One or more data threads got exception. Sending ABORT.");
					control.send(ControlCommunicator.ControlMessageType.ABORT
							+ control.delimiter + "One or more data threads got exceptions.");
					stopCriteria = true;
					setStatus(ManagerStatus.ABORTED);
					setErrorMessage("One or more data threads got exception. Sending ABORT");
					break;
				}
			}
			
			// Rebuilt on every pass so limit checks and the report see current byte counts.
			collectLocalData();
			
			// User requested abort
			if (userAbort) {
				stopAllSessions();
				printToLog("Sending ABORT.");
				control.send(ControlCommunicator.ControlMessageType.ABORT
						+ control.delimiter + "Connection was aborted by user.");
				stopCriteria = true;
				setStatus(ManagerStatus.ABORTED);
				setErrorMessage("Connection was aborted by user");
			}

			// Handle messages from control channel
			try {
				String message = control.receive();

				if (message == null) {
					printToLog("End Of Stream was received over control channel.");
					stopAllSessions();
					collectLocalData();
					stopCriteria = true;
					setStatus(ManagerStatus.FAILED);
					setErrorMessage("End Of Stream was received over control channel");
				} else {
					// The first field is the message type; ABORT carries its reason as the second
					// field.
					splittedMessage = message.split(control.delimiter);

					// valueOf throws IllegalArgumentException for an unknown type; that is caught
					// below, so the message is skipped and the loop keeps running.
					switch (ControlCommunicator.ControlMessageType
							.valueOf(splittedMessage[0])) {
					case FINISH_ACK:
						printToLog("FINISH_ACK: packet was received.");

						stopCriteria = true;
						setStatus(ManagerStatus.FINISHED);
						break;
					case ABORT:
						printToLog("Remote ABORT: " + splittedMessage[1]);
						stopAllSessions();
						collectLocalData();
						stopCriteria = true;
						setStatus(ManagerStatus.ABORTED);
						setErrorMessage("Remote ABORT: " + splittedMessage[1]);
						break;
						
					case IS_ALIVE:
						printToLog("Server checks if I'm alive.");
						control.send(ControlCommunicator.ControlMessageType.ALIVE + control.delimiter);
						break;
					case ALIVE:
						printToLog("Client says: I'm alive.");
						// Resets the keep-alive clock so the next IS_ALIVE is sent only after
						// another connectionTimeoutCheck of silence.
						isAliveStartTime = System.currentTimeMillis();
						isWaitingForKeepAliveResponce = false;
						break;
					case FINISH:
						printToLog("FINISH: packet was received.");
						// When finish is received -> stop sending data, collect statistics and send finish ack
						stopAllSessions();
						// Sessions are stopped before collecting, so the final byte counts no
						// longer change.
						collectLocalData();
						// send FINISH_ACK over control channel
						printToLog("Sending FINISH_ACK.");
						control.send(ControlCommunicator.ControlMessageType.FINISH_ACK + control.delimiter);
						stopCriteria = true;
						setStatus(ManagerStatus.FINISHED);
						break;
					default:
						printToLog("Unexpected message: "+message);
						break;
					}

				}
			} catch (IllegalArgumentException iae) {
				printToLog("WRONG message type was received: " + Arrays.toString(splittedMessage));
			}
			catch (SocketTimeoutException ste)
			{
				// Only the server sends IS_ALIVE; a client just answers it in the IS_ALIVE case.
				if (!isClientSide) // only server can check if client alive
				{
					
					timer = System.currentTimeMillis()-isAliveStartTime;
					try {
						// First threshold: after 25000 ms without ALIVE, IS_ALIVE is sent once and
						// the flag keeps it from being sent again.
						if ( timer > connectionTimeoutCheck &&!isWaitingForKeepAliveResponce)
						{
							printToLog("Lets check if client is alive.");
							control.send(ControlCommunicator.ControlMessageType.IS_ALIVE + control.delimiter);
							isWaitingForKeepAliveResponce = true;
						}
						else if ( timer > connectionTimeoutCheck + keepAliveRespondTimeout)
						{
							printToLog("ERROR: Client doesn't respond.");
							// Thrown so it is handled by the same failure path as a failed send.
							throw new Exception("Client doesn't respond.");
						}
							
					} catch (Exception e) {
						printToLog("ERROR: control connection was lost.",e);
						stopAllSessions();
						collectLocalData();
						stopCriteria = true;
						setStatus(ManagerStatus.FAILED);
						setErrorMessage("ERROR: control connection was lost");
					}
				}
			}
			catch (SocketException e) {
				printToLog("ERROR: control connection was lost.");
				stopAllSessions();
				collectLocalData();
				stopCriteria = true;
				setStatus(ManagerStatus.FAILED);
				setErrorMessage("ERROR: control connection was lost");
			}
			
	
			// Only the sending side enforces limits: the client for UL, the server for DL.
			if ( !isSendingFinished && 
					(
						(isClientSide && request.getDataFlowMode()==TestRequest.DataFlowMode.UL) ||
						(!isClientSide && request.getDataFlowMode()==TestRequest.DataFlowMode.DL)
					) 
			   )
			{
				// A limit of 0 or less means no size limit. Either counter may trip it, and it
				// must strictly exceed the limit.
				if (request.getTransferSize() > 0 && ((localData.receivedBytes > request.getTransferSize()) || (localData.sentBytes > request.getTransferSize()))) {
					if (localData.receivedBytes > request.getTransferSize()) {
						printToLog("TCP transfer size limit was reached: requested " + request.getTransferSize() + "(B), reached " + localData.receivedBytes + "(B).");
					} else {
						printToLog("TCP transfer size limit was reached : requested " + request.getTransferSize() + "(B), reached " + localData.sentBytes + "(B).");
					}
					isSendingFinished = true;
				}


				// Transfer time is in seconds; for example 10 s means the limit trips after more
				// than 10000 ms.
				if (request.getTransferTime() > 0 && System.currentTimeMillis() - startSessionTime > request.getTransferTime() * 1000) {
					printToLog("TCP transfer time limit was reached:" + (System.currentTimeMillis() - startSessionTime) + "(ms) passed, "
							+ (request.getTransferTime()) + "(s) requested.");
					isSendingFinished = true;
				}

				// After FINISH the loop keeps running until the peer replies with FINISH_ACK, or
				// until it aborts or fails.
				if (isSendingFinished) {
						stopAllSessions();
						collectLocalData();
						control.send(ControlCommunicator.ControlMessageType.FINISH + control.delimiter);
						printToLog("Sending finish packet.");
				}
			}
			
			report.setData(localData);
			reporter.report(report, instanceID);

			// Sleeps the rest of a 1000 ms pass; if a pass took 1200 ms, sleepTime is negative and
			// no sleep happens.
			sleepTime = 1000 - (System.currentTimeMillis() - startTime);
			if (sleepTime > 0)
				Thread.sleep(sleepTime);

		}
		// localData is non-null here because collectLocalData runs on every pass.
		printToLog("Report data: " + localData.getTextForConsole());

	}

	/**
	 * Collect local data from all session threads.
	 * For local report and for data that need to be sent to peer.
	 */
	private void collectLocalData() {
		// A new object each time, so totals are rebuilt from the sessions and never counted twice.
		localData = new ResultDataTCP();
		for (SessionResultTCP result : results) {
			// Server slots that have not been filled by an arriving connection are still null.
			if (result != null)
				localData.add(result.getData());
		}
		
	}
	
	
	// Logging Utils
	private void printToLog(String msg) {
		// Each line is prefixed with peer ip:port and "@@".
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@" + msg);
	}

	private void printToLog(String msg, Exception e) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@" + msg, e);
	}

}
