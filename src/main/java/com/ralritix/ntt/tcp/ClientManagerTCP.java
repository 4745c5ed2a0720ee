package com.ralritix.ntt.tcp;

import com.ralritix.ntt.ControlCommunicator;
import com.ralritix.ntt.TestRequest;

/**
 * Manages TCP test from client side. <br>
 * Opens one data connection a requested session to the server's port, then runs the control
 * communication with the server.
 */
public class ClientManagerTCP extends ManagerTCP {

	/**
	 * Sent on every data connection, so the server can hand it to this client's manager.
	 */
	private String clientID;

	public ClientManagerTCP(int instanceID, TestRequest request, ControlCommunicator control, String clientID) {
		super(instanceID, request, control, clientID);
		this.clientID = clientID;
	}

	@Override
	public void run() {
		try {
			int numOfSessions = request.getNumberOfSessions();
			// results[i] belongs to sessions[i]; session numbers start at 1.
			results = new SessionResultTCP[numOfSessions];
			sessions = new SessionThreadTCP[numOfSessions];
			for (int i = 0; i < numOfSessions; i++) {
				results[i] = new SessionResultTCP();
				// Data connections go to the control connection's remote address and port, the one
				// port the server listens on.
				sessions[i] = new SessionThreadTCP(request, results[i], clientID, i + 1, control.getRemoteIP(), control.getRemotePort());
			}
			// Started only after all are built, so an exception while building leaves no session
			// running.
			for (SessionThreadTCP thread : sessions)
				thread.start();

			comunicationWithRemoteSide(true);
		} catch (Exception e) {
			printToLog(e);
			printToLog("Sending ABORT.");
			try {
				// Sessions stop before ABORT is sent. A null exception message is sent as the text
				// "null".
				stopAllSessions();
				control.send(ControlCommunicator.ControlMessageType.ABORT + control.delimiter + e.getMessage());
			} catch (Exception e2) {
			}
			// Set even when sending ABORT failed.
			setStatus(ManagerStatus.ABORTED);
			setErrorMessage(e.toString());
		}

		// Set on both paths; Ntt's shutdown hook reads it.
		setDisposing(false);
		setDisposed(true);

		printToLog("TCP Client Finished!");
	}

	// Logging utils
	private void printToLog(String msg) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@" + msg);
	}

	private void printToLog(Exception e) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@", e);
	}
}
