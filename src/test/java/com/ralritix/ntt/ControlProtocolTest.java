/*
 * Checks two control-protocol rules. Over a real loopback socket pair, receive must keep a partial
 * line across a timeout and read nothing past the newline. A TestRequest must also survive
 * toString and parsing unchanged.
 */
package com.ralritix.ntt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class ControlProtocolTest {

	@Test
	public void keepsPartLineOverTimeoutAndReadsNothingPastLine() throws Exception {
		try (ServerSocket listener = new ServerSocket(0);
				Socket writer = new Socket("127.0.0.1", listener.getLocalPort());
				Socket reader = listener.accept()) {
			ControlCommunicator control = new ControlCommunicator(reader);
			control.setReceiveTimeout(200);
			OutputStream out = writer.getOutputStream();
			// The line has no newline yet, so receive must hit the 200 ms timeout with these bytes
			// held in its buffer.
			out.write("DATA_THR".getBytes());
			try {
				control.receive();
				fail("a part line must time out");
			} catch (SocketTimeoutException expected) {
			}
			// This sends the rest of the line, its CRLF and three extra bytes. The joined message
			// must come back without the CR, and "xyz" must still be in the socket to be read
			// directly.
			out.write("EAD;client\r\nxyz".getBytes());
			assertEquals("DATA_THREAD;client", control.receive());
			byte[] rest = new byte[3];
			assertEquals(3, reader.getInputStream().read(rest));
			assertEquals("xyz", new String(rest));
			writer.shutdownOutput();
			// Once the writer shuts its output, end of stream yields null rather than an
			// exception.
			assertNull(control.receive());
		}
	}

	@Test
	public void requestTextRoundTrips() {
		TestRequest request = new TestRequest(TestRequest.ProtocolType.UDP, TestRequest.DataFlowMode.DL, 2, 3000000, 4, 5, 6, 1000,
				2000000);
		TestRequest copy = new TestRequest(request.toString());
		assertEquals(request.toString(), copy.toString());
		assertEquals(TestRequest.DataFlowMode.DL, copy.getDataFlowMode());
		assertEquals(2000000, copy.getSendSpeed());
	}
}
