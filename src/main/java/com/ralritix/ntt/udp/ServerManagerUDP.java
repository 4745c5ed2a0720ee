/*
 * Server side of a UDP test. It opens one DatagramSocket per session on a system-chosen port and
 * wraps each with a result holder in a session thread. It starts the threads, sends the ports to
 * the client in a PORT message and then runs the inherited reporting loop. Failure stops sessions
 * and sends ABORT.
 */
package com.ralritix.ntt.udp;

import com.ralritix.ntt.ControlCommunicator;
import com.ralritix.ntt.TestRequest;

import java.net.DatagramSocket;
import java.net.SocketException;

public class ServerManagerUDP extends ManagerUDP {

	/* constructor of Server */
	public ServerManagerUDP(TestRequest request, ControlCommunicator control, String clientID) {
		super(0,request, control, clientID);
	}

	/*
	 * Main working method of server manager
	 */
	public void run() {
		int numberOfSessions = request.getNumberOfSessions();
		StringBuilder ports = new StringBuilder();

		//init
		dataSockets = new DatagramSocket[numberOfSessions];
		results = new SessionResultUDP[numberOfSessions];
		sessions = new SessionThreadUDP[numberOfSessions];

		for (int i = 0; i < numberOfSessions; i++) {
			try {
				//create session socket on available port
				dataSockets[i] = new DatagramSocket();
				// get socket port string
				ports.append(dataSockets[i].getLocalPort());
				// A colon goes only between ports, so three sessions give "5001:5002:5003", the
				// format the client splits.
				if (i < numberOfSessions - 1)
					ports.append(":");
				// create session results
				results[i] = new SessionResultUDP();
				
				//create session thread
				sessions[i] = new SessionThreadUDP(
					request,
					dataSockets[i],
					results[i],
					i + 1,
					control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort());
			} catch (SocketException e) {
				// A failed socket only logs, leaving that slot null, so the start loop below
				// throws and falls into the ABORT path.
				printToLog(e);
			}
		}

		// Sessions start before PORT is sent so their sockets are already served when the client
		// begins sending.
		try
		{
			// start created sessions
			for (int i = 0; i < numberOfSessions; i++)
				sessions[i].start();

			// send numbers of ports to client over control connection
			printToLog("Sending ports: " + ports.toString());
			control.send(ControlCommunicator.ControlMessageType.PORT + control.delimiter + ports.toString());

			// false marks the server side, which is the sending side only in DL mode.
			this.comunicationWithRemoteSide(false);
		}
		catch (Exception e)
		{
			printToLog(e);
			printToLog("Sending ABORT.");
			try {
				this.stopAllSessions();
				control.send(ControlCommunicator.ControlMessageType.ABORT + control.delimiter + e.getMessage());
			} catch (Exception ee) {
			}
			setStatus(ManagerStatus.ABORTED);
		}

		setDisposing(false);
		setDisposed(true);
		printToLog("Server Finished!");

	}

	private void printToLog(String msg) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@" + msg);
	}

	private void printToLog(Exception e) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@", e);
	}
}
