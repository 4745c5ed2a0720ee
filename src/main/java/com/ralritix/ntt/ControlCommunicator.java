package com.ralritix.ntt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Control connection between client and server over one TCP socket, one message to a line. A
 * message is its type, then its fields, each behind the delimiter.
 */
public class ControlCommunicator {

	/**
	 * Types of control messages; the first field of every message.
	 */
	public enum ControlMessageType {
		/** client asks for a test: client ID and the request's text */
		REQUEST,
		/** UDP server tells its data ports */
		PORT,
		REPORT, FINISH, FINISH_ACK, ABORT, IS_ALIVE, ALIVE,
		/** first line of a TCP data connection: client ID */
		DATA_THREAD
	}

	/**
	 * Separates the fields of a message.
	 */
	public static final String delimiter = ";";

	/**
	 * Closes the sockets whose send has not ended within the send timeout.
	 */
	private static final Timer sendWatchdog = new Timer("control send timeout", true);

	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/**
	 * Bytes of a line that a receive timeout interrupted, kept for the next receive.
	 */
	private ByteArrayOutputStream line = new ByteArrayOutputStream();

	private int sendTimeout = 0;

	public ControlCommunicator(Socket socket) throws IOException {
		this.socket = socket;
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/**
	 * Sends one message. A send that takes longer than the send timeout closes the connection, so
	 * it fails with an exception.
	 */
	public synchronized void send(String message) throws IOException {
		// A new task for every send, as a TimerTask cannot be scheduled twice. A write has no
		// timeout of its own; closing the socket from the timer thread ends a write stuck on a
		// full send buffer with an exception.
		TimerTask closer = new TimerTask() {
			@Override
			public void run() {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		};
		// A send timeout of 0, the default, or less lets a send block without limit.
		if (sendTimeout > 0)
			sendWatchdog.schedule(closer, sendTimeout);
		try {
			out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} finally {
			// Also cancelled when the write fails, so a late timer run cannot close the connection
			// after the send is over.
			closer.cancel();
		}
	}

	/**
	 * Receives the next message. Reads byte by byte and nothing past the end of the line, so the
	 * socket can be handed on with the data that follows.
	 * @return the message, or null at end of stream
	 * @throws SocketTimeoutException when no whole line came within the receive timeout; what was
	 *             read of the line is kept for the next call
	 */
	public String receive() throws IOException {
		int b;
		while ((b = in.read()) != '\n') {
			// End of stream in mid-line returns null and leaves the part in line.
			if (b == -1)
				return null;
			line.write(b);
		}
		// Decoded only once the line is whole, so a UTF-8 character whose bytes came in separate
		// reads decodes correctly.
		String message = line.toString(StandardCharsets.UTF_8);
		line.reset();
		// Drops one trailing CR, so CRLF and LF lines read the same.
		return message.endsWith("\r") ? message.substring(0, message.length() - 1) : message;
	}

	/**
	 * In ms; it applies to receive, and 0 waits without limit.
	 */
	public void setReceiveTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	public void setSendTimeout(int timeout) {
		sendTimeout = timeout;
	}

	public InetAddress getRemoteIP() {
		return socket.getInetAddress();
	}

	public int getRemotePort() {
		return socket.getPort();
	}
}
