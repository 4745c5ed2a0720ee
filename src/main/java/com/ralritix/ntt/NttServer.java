package com.ralritix.ntt;

import com.ralritix.ntt.logger.NttLogger;
import com.ralritix.ntt.tcp.ServerManagerTCP;
import com.ralritix.ntt.udp.ServerManagerUDP;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's listener. Each connection it accepts starts with one message: a test request opens
 * a control connection and starts a manager for it, DATA_THREAD hands a TCP data connection to its
 * client's manager. Connections are handled in the order they are accepted, so a TCP manager
 * exists before its data connections are handled.
 */
public class NttServer implements Runnable {

	/**
	 * How long a new connection may take to send its first message, in ms.
	 */
	private static final int firstMessageTimeout = 10000;

	private ServerSocket listener;

	/**
	 * Running TCP managers by client ID, for their data connections.
	 */
	private Map<String, ServerManagerTCP> tcpManagers = new ConcurrentHashMap<>();

	private NttLogger logger = NttLogger.getInstance();

	public NttServer(ServerSocket listener) {
		this.listener = listener;
	}

	/**
	 * Serves clients until the listening socket fails or is closed.
	 */
	@Override
	public void run() {
		logger.log("Server is listening on port " + listener.getLocalPort());
		try {
			// Connections are served one at a time, so a peer that is slow to send its first
			// message holds up every later one for up to firstMessageTimeout.
			while (true)
				serve(listener.accept());
		} catch (IOException e) {
			// A closed listener means the server was stopped on purpose, so nothing is logged.
			if (!listener.isClosed())
				logger.log("ERROR: server stopped listening.", e);
		}
	}

	private void serve(Socket socket) {
		String remote = socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "@@";
		String message = null;
		try {
			ControlCommunicator control = new ControlCommunicator(socket);
			// This timeout is not reset, so the socket goes to its manager still with this
			// timeout.
			control.setReceiveTimeout(firstMessageTimeout);
			// At end of stream this is null, and the split below then throws, which is caught,
			// logged and closes the socket.
			message = control.receive();
			String[] splittedMessage = message.split(control.delimiter);
			// An unknown type makes valueOf throw; missing fields make the indexing throw. Both
			// are caught below.
			switch (ControlCommunicator.ControlMessageType.valueOf(splittedMessage[0])) {
			case REQUEST:
				String clientID = splittedMessage[1];
				TestRequest request = new TestRequest(splittedMessage[2]);
				logger.log(remote + "Test request from " + clientID + ": " + request);
				if (request.getProtocolType() == TestRequest.ProtocolType.TCP) {
					ServerManagerTCP manager = new ServerManagerTCP(request, control, clientID);
					// A second request with the same ID replaces the first manager in the map.
					tcpManagers.put(clientID, manager);
					start(manager, clientID, socket);
				} else {
					start(new ServerManagerUDP(request, control, clientID), clientID, socket);
				}
				// No close here: the socket now belongs to the manager.
				return;
			case DATA_THREAD:
				// A data connection for an unknown client ID falls through and is closed.
				ServerManagerTCP manager = tcpManagers.get(splittedMessage[1]);
				if (manager != null) {
					manager.addTCPSessionThread(socket);
					return;
				}
				break;
			default:
				break;
			}
			logger.log(remote + "Connection closed, first message was not expected: " + message);
		} catch (Exception e) {
			logger.log(remote + "Connection closed, first message was not valid: " + message, e);
		}
		close(socket);
	}

	/**
	 * Starts the manager, and closes its control connection once it has finished.
	 */
	private void start(BasicManager manager, String clientID, Socket socket) {
		manager.start();
		new Thread(() -> {
			try {
				manager.join();
			} catch (InterruptedException e) {
			}
			// Removes the entry only if it still maps to this manager, so a newer manager with the
			// same ID stays registered.
			tcpManagers.remove(clientID, manager);
			close(socket);
		}, "control of " + clientID).start();
	}

	private void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
