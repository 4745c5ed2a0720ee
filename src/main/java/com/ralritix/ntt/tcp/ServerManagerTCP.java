package com.ralritix.ntt.tcp;

import com.ralritix.ntt.ControlCommunicator;
import com.ralritix.ntt.TestRequest;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * Manages TCP test from server side. <br>
 * All command and data channels are initiated from client (connect side).
 * 
 */
public class ServerManagerTCP extends ManagerTCP {

	/**
	 * Index of the next free session slot, incremented for each arriving data connection.
	 */
	private int threadCounter = 0;
	
	// Constructor ///////////////////////////////////////////////
	/**
	 * Constructor for the Server.
	 * @param request TestRequest with all the test requirements.
	 * @param control ControlCommunicator that will be used for test message exchange.
	 * @param clientID String represents the name of the client (<i>will become obsolete in future</i>).
	 */
	public ServerManagerTCP(TestRequest request, ControlCommunicator control, String clientID) {
		// Server managers always report with instance ID 0.
		super(0,request,control,clientID);
		int numOfSessions = request.getNumberOfSessions();
		// Both arrays are sized from the requested session count; addTCPSessionThread fills them
		// by index.
		results = new SessionResultTCP[numOfSessions];
		sessions = new SessionThreadTCP[numOfSessions];
		threadCounter = 0;
	}

	// Inner functionality //////////////////////////

	/**
	 * Called when new data threads arrives to listening socket. <br>
	 * this method initializes a session that will manage the connection. <br>
	 * also performed is store of session manager in session array. <br>
	 * that is required for management purposes.
	 */
	public void addTCPSessionThread(Socket dataSocket) {
		// Locks the sessions array so concurrent arrivals cannot claim the same slot.
		synchronized (sessions) {
			// Connections beyond the requested session count are closed right away.
			if (threadCounter >= sessions.length) {
				printToLog("Data connection refused: all " + sessions.length + " sessions are already in use.");
				try {
					dataSocket.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return;
			}
			// The result object is put in place before the thread starts, so the manager can
			// collect from it right away.
			results[threadCounter] = new SessionResultTCP();
			try {
				// Thread numbers are 1-based, while slot indexes start at 0.
				sessions[threadCounter] = new SessionThreadTCP(request, dataSocket, results[threadCounter], threadCounter + 1, control.getRemoteIP().getHostAddress()
						+ ":" + control.getRemotePort());
				sessions[threadCounter].start();

			} catch (SocketException ex) {
				ex.printStackTrace();
			}

			// The slot is used up even if the thread could not be created; that slot's session
			// then stays null.
			threadCounter++;
		}
	}

	// Thread functionality /////////////////////////
	/**
	 * Runs the control communication with the client and marks the manager as disposed when done.
	 */
	@Override
	public void run() {
		try {
			comunicationWithRemoteSide(false);
		} catch (Exception e) {
			printToLog(e);
			printToLog("Sending ABORT.");
			// Errors with control connection ignored when shutting down
			try {
				// Sessions are stopped first, so a failed send cannot leave them running.
				stopAllSessions();
				control.send(ControlCommunicator.ControlMessageType.ABORT + control.delimiter + e.getMessage());
			} catch (Exception e2) {
			}

			setStatus(ManagerStatus.ABORTED);
		}

		// Disposing is cleared and disposed is set on every path, including after an exception.
		setDisposing(false);
		setDisposed(true);

		printToLog("TCP Server Finished!");
	}

	// Logging utils
	private void printToLog(String msg) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@" + msg);
	}

	private void printToLog(Exception e) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@", e);
	}
}
