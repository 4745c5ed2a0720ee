/*
 * Runs end-to-end tests against a real server. Before each test, an NttServer listens on a free
 * loopback port in a daemon thread, and System.out is redirected to an in-memory buffer so report
 * and log lines can be searched. Clients run in-process through Ntt.run, once as a separate JVM,
 * or as raw sockets that write hand-made first messages. After each test, closing the listener
 * makes accept throw, which ends the server loop.
 */
package com.ralritix.ntt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the program, each a client run by the program's start against its own server on
 * loopback.
 */
public class NttTest {

	private PrintStream console = System.out;
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	private ServerSocket listener;
	private int port;

	@Before
	public void startServer() throws IOException {
		System.setOut(new PrintStream(output, true));
		// Port 0 picks a free port, and the loopback binding keeps the server off other
		// interfaces.
		listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = listener.getLocalPort();
		Thread server = new Thread(new NttServer(listener));
		server.setDaemon(true);
		server.start();
	}

	@After
	public void stopServer() throws IOException {
		listener.close();
		System.setOut(console);
	}

	private int client(String... test) {
		String[] args = new String[test.length + 3];
		args[0] = "client";
		args[1] = "127.0.0.1";
		args[2] = String.valueOf(port);
		System.arraycopy(test, 0, args, 3, test.length);
		return Ntt.run(args);
	}

	/**
	 * @return the fields of the last report line of a manager instance (0: server, 1: client)
	 */
	private Map<String, Long> lastReport(int instanceID) {
		// Stays empty when no line carries the prefix, which gives an empty map; get then returns
		// null and the caller fails on unboxing.
		String last = "";
		for (String line : output.toString().split("\n"))
			if (line.startsWith("[" + instanceID + "] "))
				last = line;
		Map<String, Long> fields = new HashMap<>();
		// For "[1] ... Time: 2500 Snd: 7 Rcv: 3" this yields Time=2500, Snd=7 and Rcv=3; the
		// optional minus accepts negative values.
		Matcher matcher = Pattern.compile("(\\w+): (-?\\d+)").matcher(last);
		while (matcher.find())
			fields.put(matcher.group(1), Long.valueOf(matcher.group(2)));
		return fields;
	}

	private void awaitOutput(String text) throws InterruptedException {
		// Polls every 100 ms up to 100 times, about 10 seconds, then asserts so that a failure
		// names the missing text.
		for (int i = 0; i < 100 && !output.toString().contains(text); i++)
			Thread.sleep(100);
		assertTrue(text, output.toString().contains(text));
	}

	@Test
	public void tcpUploadServerReceivesAllThatClientSent() {
		assertEquals(0, client("TCP", "UL", "--sessions", "2", "--size", "50000000"));
		long sent = lastReport(1).get("Snd");
		assertTrue(sent > 50000000);
		// The server's last report must show exactly the byte count the client's last report says
		// it sent.
		assertEquals(sent, (long) lastReport(0).get("Rcv"));
	}

	@Test
	public void tcpDownloadRunsForItsTime() {
		long start = System.currentTimeMillis();
		assertEquals(0, client("TCP", "DL", "--sessions", "2", "--time", "3"));
		// The elapsed time must exceed the requested 3 seconds.
		assertTrue(System.currentTimeMillis() - start > 3000);
		assertTrue(lastReport(1).get("Rcv") > 0);
	}

	@Test
	public void udpUploadCountsLostPackets() {
		assertEquals(0, client("UDP", "UL", "--sessions", "2", "--packet", "1000", "--speed", "2000000", "--time", "3"));
		assertUdpResult();
	}

	@Test
	public void udpDownloadCountsLostPackets() {
		assertEquals(0, client("UDP", "DL", "--packet", "1000", "--speed", "2000000", "--size", "3000000"));
		assertUdpResult();
	}

	private void assertUdpResult() {
		Map<String, Long> result = lastReport(1);
		assertTrue(result.get("Rcv") > 0);
		// In the client's last report, lost packets must equal sent minus received.
		assertEquals(result.get("Snd") - result.get("Rcv"), (long) result.get("Lst"));
	}

	@Test
	public void servesClientsAtOnceAndInARow() throws Exception {
		// A UDP test runs in the background during a TCP upload, and a TCP download follows. The
		// server must therefore run managers side by side and keep serving after earlier ones end.
		FutureTask<Integer> udp = new FutureTask<>(() -> client("UDP", "UL", "--packet", "1000", "--speed", "1000000", "--time", "2"));
		new Thread(udp).start();
		assertEquals(0, client("TCP", "UL", "--size", "10000000"));
		assertEquals(0, (int) udp.get());
		assertEquals(0, client("TCP", "DL", "--time", "1"));
	}

	@Test
	public void stoppedClientAbortsAndServerGoesOn() throws Exception {
		// The client runs in its own JVM so it can receive a termination signal; its output is
		// discarded.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				Ntt.class.getName(), "client", "127.0.0.1", String.valueOf(port), "TCP", "UL").redirectErrorStream(true)
				.redirectOutput(Redirect.DISCARD).start();
		// Waits until a server manager (instance 0) has printed a report, so the test is running
		// before the signal.
		awaitOutput("[0] ");
		// SIGTERM runs the same shutdown hook as Ctrl+C
		process.destroy();
		assertTrue(process.waitFor(15, TimeUnit.SECONDS));
		// The server must log the ABORT sent by the client's shutdown hook, then still serve a new
		// client normally.
		awaitOutput("Remote ABORT: Connection was aborted by user.");
		assertEquals(0, client("TCP", "UL", "--size", "1000000"));
	}

	@Test
	public void udpServerStopsSessionsWhenControlSendFails() throws Exception {
		int dataPort;
		// Hand-made UDP upload request with one session, 1000-byte packets and a speed of 1000000
		// bytes per second.
		try (Socket control = connect("REQUEST;c;UDP:UL:1:0:0:0:0:1000:1000000")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(control.getInputStream()));
			// The first reply line's second field is taken as the data port.
			dataPort = Integer.parseInt(reader.readLine().split(";")[1]);
			reader.readLine();
			// reset the connection while the server waits for its next pass, so its REPORT send fails
			Thread.sleep(300);
			// Linger 0 makes the close below send a reset instead of a normal close.
			control.setSoLinger(true, 0);
		}
		awaitOutput("Server Finished!");
		// Binding the data port succeeds only if the server's sessions have released it.
		new DatagramSocket(dataPort).close();
	}

	@Test
	public void clientWithoutServerOrWithWrongArgumentsFails() throws IOException {
		listener.close();
		// With the listener closed, connecting fails and the exit code is 1. A UDP test without
		// --packet and --speed, or --sessions without a value, counts as wrong arguments and exits
		// with 2.
		assertEquals(1, client("TCP", "UL"));
		assertEquals(2, client("UDP", "UL", "--time", "2"));
		assertEquals(2, client("TCP", "UL", "--sessions"));
	}

	@Test
	public void listenerClosesConnectionsItCannotServe() throws IOException {
		// An unknown message type, an unparsable request and a data connection for an unknown
		// client must each be closed by the server.
		for (String firstMessage : new String[] { "HELLO", "REQUEST;c;TCP:XX", "DATA_THREAD;nobody" })
			assertClosed(connect(firstMessage));
		try (Socket control = connect("REQUEST;c;TCP:UL:1:0:0:0:0:0:0"); Socket data = connect("DATA_THREAD;c")) {
			// With a one-session TCP request from client c open, the test expects a second
			// DATA_THREAD for c to be closed.
			assertClosed(connect("DATA_THREAD;c"));
			// A read timeout, rather than -1, shows that the first data connection stayed open.
			data.setSoTimeout(500);
			try {
				data.getInputStream().read();
				fail("the requested session must stay open");
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	private Socket connect(String firstMessage) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.getOutputStream().write((firstMessage + "\n").getBytes());
		return socket;
	}

	private void assertClosed(Socket socket) throws IOException {
		try (socket) {
			socket.setSoTimeout(5000);
			// A read of -1 means the server closed its side; the 5 s timeout bounds the wait.
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
