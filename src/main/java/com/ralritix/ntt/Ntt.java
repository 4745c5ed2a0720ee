package com.ralritix.ntt;

import com.ralritix.ntt.tcp.ClientManagerTCP;
import com.ralritix.ntt.udp.ClientManagerUDP;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The program's start: runs the server, or one client test against a server.
 */
public class Ntt {

	private static final String usage = "Usage: java -jar ntt.jar server <port>\n"
			+ "       java -jar ntt.jar client <host> <port> <TCP|UDP> <UL|DL> [--sessions N] [--size BYTES] [--time SECONDS]"
			+ " [--chunk BYTES] [--send-buffer BYTES] [--packet BYTES] [--speed BYTES_PER_SECOND]\n"
			+ "       a UDP test needs --packet (at least 8 bytes) and --speed";

	/**
	 * How long Ctrl+C waits for the client to send ABORT and end, in ms.
	 */
	private static final int abortTimeout = 10000;

	/**
	 * How long a client waits for the server to close the control connection, in ms.
	 */
	private static final int closeTimeout = 3000;

	public static void main(String[] args) {
		// Exit code: 0 for a FINISHED client test, 1 for a failure or any other status, 2 for
		// wrong arguments.
		System.exit(run(args));
	}

	/**
	 * Runs the command that the arguments give.
	 * @return exit code: 0 when a client's test has FINISHED
	 */
	static int run(String[] args) {
		try {
			if (args.length == 2 && args[0].equals("server")) {
				new NttServer(new ServerSocket(Integer.parseInt(args[1]))).run();
				// The server's run returns only when listening has stopped, which counts as a
				// failure.
				return 1;
			}
			// Fewer than five arguments or an unknown command falls through to the usage.
			if (args.length >= 5 && args[0].equals("client"))
				return client(args[1], Integer.parseInt(args[2]), parseRequest(args));
		} catch (IllegalArgumentException e) {
			System.err.println("Wrong argument: " + e.getMessage());
		} catch (IOException | InterruptedException e) {
			System.err.println("ERROR: " + e);
			return 1;
		}
		System.err.println(usage);
		return 2;
	}

	/**
	 * Builds the request from the client's arguments.
	 */
	private static TestRequest parseRequest(String[] args) {
		// valueOf is case sensitive: "tcp" or "ul" is a wrong argument.
		TestRequest.ProtocolType protocol = TestRequest.ProtocolType.valueOf(args[3]);
		TestRequest.DataFlowMode mode = TestRequest.DataFlowMode.valueOf(args[4]);
		Map<String, Integer> options = new HashMap<>();
		// Unset options stay 0, which TestRequest reads as no limit or the default; only
		// --sessions defaults to 1.
		for (String option : new String[] { "--size", "--time", "--chunk", "--send-buffer", "--packet", "--speed" })
			options.put(option, 0);
		options.put("--sessions", 1);
		// Options come as name and value; a name without a value is wrong, and a repeated option
		// keeps its last value.
		for (int i = 5; i < args.length; i += 2) {
			if (!options.containsKey(args[i]) || i + 1 == args.length)
				throw new IllegalArgumentException(args[i]);
			options.put(args[i], Integer.parseInt(args[i + 1]));
		}
		// --packet and --speed are checked only for UDP; a TCP request still carries whatever
		// values were given.
		if (options.get("--sessions") < 1
				|| (protocol == TestRequest.ProtocolType.UDP && (options.get("--packet") < 8 || options.get("--speed") <= 0)))
			throw new IllegalArgumentException("--sessions, --packet or --speed");
		return new TestRequest(protocol, mode, options.get("--sessions"), options.get("--size"), options.get("--time"),
				options.get("--chunk"), options.get("--send-buffer"), options.get("--packet"), options.get("--speed"));
	}

	/**
	 * Asks the server for the test, runs it and waits for its end. Ctrl+C aborts the test.
	 */
	private static int client(String host, int port, TestRequest request) throws IOException, InterruptedException {
		Socket socket;
		try {
			// A failed connect returns 1 without printing the usage.
			socket = new Socket(host, port);
		} catch (IOException e) {
			System.err.println("ERROR: cannot connect to server " + host + ":" + port + ": " + e.getMessage());
			return 1;
		}
		try (socket) {
			ControlCommunicator control = new ControlCommunicator(socket);
			// the control socket's local address and port, so that two clients of one host differ
			String clientID = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
			// Sent before the manager starts its sessions, so the server, handling connections in
			// order, has a manager for this ID before the data connections arrive.
			control.send(ControlCommunicator.ControlMessageType.REQUEST + control.delimiter + clientID + control.delimiter + request);

			// Instance ID 1 marks the client's report lines as "[1]".
			BasicManager manager = request.getProtocolType() == TestRequest.ProtocolType.TCP
					? new ClientManagerTCP(1, request, control, clientID)
					: new ClientManagerUDP(1, request, control, clientID);
			CountDownLatch ended = new CountDownLatch(1);
			// Runs on Ctrl+C or SIGTERM: asks the manager to abort, then keeps the JVM up for at
			// most abortTimeout until the status below is printed.
			Thread abort = new Thread(() -> {
				if (!manager.isDisposed())
					manager.dispose();
				try {
					ended.await(abortTimeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
			});
			Runtime.getRuntime().addShutdownHook(abort);
			manager.start();
			manager.join();
			// Only after join, so an ABORT the manager sent is read by the server before the
			// socket closes.
			closeControl(socket);

			System.out.println("Status: " + manager.getStatus());
			if (manager.getErrorMessage() != null)
				System.out.println("Error: " + manager.getErrorMessage());
			// Counted down only after printing, so a running shutdown hook waits for the output.
			ended.countDown();
			try {
				// This throws IllegalStateException once shutdown has begun.
				Runtime.getRuntime().removeShutdownHook(abort);
			} catch (IllegalStateException e) {
				// shutting down: the hook is aborting the test
			}
			return manager.getStatus() == BasicManager.ManagerStatus.FINISHED ? 0 : 1;
		}
	}

	/**
	 * Ends the control connection once the server has closed its side, so that the server reads
	 * the last messages, such as ABORT, before the connection is gone.
	 */
	private static void closeControl(Socket socket) {
		try {
			// Sends end of stream, so the server can close its side; the loop then drops whatever
			// the server still sends until it closes, or until closeTimeout ends the wait with an
			// exception.
			socket.shutdownOutput();
			socket.setSoTimeout(closeTimeout);
			while (socket.getInputStream().read() != -1)
				;
		} catch (IOException e) {
		}
	}
}
