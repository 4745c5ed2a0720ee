/*
 * Client side of a UDP test. It waits up to 60 s on the control channel for the server's PORT
 * message and builds one result holder and one session thread per requested session, each aimed at
 * the remote IP and one listed port. It starts them and hands control to the inherited per-second
 * reporting loop. A remote ABORT ends early with status ABORTED. Any exception sends ABORT, stops
 * sessions and marks ABORTED. Every path that leaves the switch sets the disposing and disposed
 * flags.
 */
package com.ralritix.ntt.udp;

import com.ralritix.ntt.ControlCommunicator;
import com.ralritix.ntt.TestRequest;

public class ClientManagerUDP extends ManagerUDP {

	// fields
	private final int receivingPortsTimeout = 60000;

	// constructor
	public ClientManagerUDP(int instanceID, TestRequest request, ControlCommunicator control, String clientID) {
		super(instanceID, request, control, clientID);
	}

	public void run() {
		try {
			// receive ports
			control.setReceiveTimeout(receivingPortsTimeout);
			String receivingMessage = control.receive();
			String[] splittedMessage = receivingMessage.split(control.delimiter);

			// valueOf throws IllegalArgumentException for an unknown type word, which reaches the
			// catch below and turns into a sent ABORT.
			switch (ControlCommunicator.ControlMessageType.valueOf(splittedMessage[0])) {
			 // ABORT
			case ABORT:
				stopCriteria = true;
				printToLog(splittedMessage[1]);
				setStatus(ManagerStatus.ABORTED);
				setErrorMessage("Remote ABORT: " + splittedMessage[1]);
				return;
			 // REPORT
			case REPORT:
				throw new Exception("Wrong message received, while exspecting for ports.");
			 // PORTS
			case PORT:
				this.printToLog("Ports received: " + splittedMessage[1]);
				// For example "40001:40002" gives two ports, indexed by session; fewer ports than
				// sessions throws and aborts.
				String[] ports = splittedMessage[1].split(":");
				
				//create sessionThreads
				sessions = new SessionThreadUDP[request.getNumberOfSessions()];
				results = new SessionResultUDP[request.getNumberOfSessions()];
				for (int sessionID = 0; sessionID < request.getNumberOfSessions(); sessionID++) {				
					results[sessionID] = new SessionResultUDP();
					sessions[sessionID] = new SessionThreadUDP(
						request,
						results[sessionID],
						control.getRemoteIP(),
						Integer.valueOf(ports[sessionID]),
						sessionID+1,
						control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort());
				}
				// Every thread is built before any is started, so a bad port string aborts before
				// any traffic begins.
				for (int sessionID = 0; sessionID < request.getNumberOfSessions(); sessionID++)
					sessions[sessionID].start();
				
				// true marks the client side, which counts as the sending side only in UL mode.
				comunicationWithRemoteSide(true);
				break;
			default:
				throw new Exception("Wrong message received, while exspecting for ports.");
			}
		} catch (Exception e) {
			printToLog(e);
			printToLog("Sending ABORT.");
			// ABORT is sent on its own: sessions is still null when the failure came before PORT
			try {
				control.send(ControlCommunicator.ControlMessageType.ABORT + control.delimiter + e.getMessage());
			} catch (Exception ee) {
			}
			try {
				this.stopAllSessions();
			} catch (Exception ee) {
			}
			setStatus(ManagerStatus.ABORTED);
			setErrorMessage("Sending ABORT");
		}
		setDisposing(true);
		setDisposed(true);
		printToLog("UDP Client Finished!");
	}

	private void printToLog(String msg) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@" + msg);
	}

	private void printToLog(Exception e) {
		logger.log(control.getRemoteIP().getHostAddress() + ":" + control.getRemotePort() + "@@", e);
	}
}
