/*
 * Checks SessionResultUDP's packet accounting by feeding sequence numbers to addReceivedPacket and
 * reading the counts from getData. Also checks that ResultDataUDP's text form round-trips and
 * gives the expected console line.
 */
package com.ralritix.ntt.udp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionResultUDPTest {

	private static ResultDataUDP receive(int... sequenceNumbers) {
		SessionResultUDP result = new SessionResultUDP();
		for (int sequenceNumber : sequenceNumbers)
			result.addReceivedPacket(sequenceNumber);
		return result.getData();
	}

	@Test
	public void countsLostLateAndDuplicatePackets() {
		// 3 and 4 skipped, 3 arrives late, 5 arrives twice
		ResultDataUDP data = receive(0, 1, 2, 5, 3, 5);
		// Every arrival counts as received, including the late and the duplicate one.
		assertEquals(6, data.receivedPackets);
		assertEquals(1, data.lostPackets);
		assertEquals(1, data.outOfOrderPackets);
		assertEquals(1, data.duplicatePackets);
	}

	@Test
	public void packetOlderThanWindowIsOutOfOrderNotLost() {
		// 10 skipped, then it comes after 189 later packets
		int[] sequence = new int[200];
		// Fills 0 to 9, then 11 to 199 (slot i holds i+1 from i=10 on), and 10 comes last.
		for (int i = 0; i < 199; i++)
			sequence[i] = i < 10 ? i : i + 1;
		sequence[199] = 10;
		ResultDataUDP data = receive(sequence);
		// A packet that arrives after its window has passed must count as out of order and not
		// stay counted as lost.
		assertEquals(0, data.lostPackets);
		assertEquals(1, data.outOfOrderPackets);
		assertEquals(0, data.duplicatePackets);
	}

	@Test
	public void reportTextRoundTrips() {
		ResultDataUDP data = receive(0, 2, 2);
		data.sentPackets = 7;
		data.startTime = 1000;
		data.endTime = 3500;
		ResultDataUDP copy = new ResultDataUDP(data.toString());
		assertEquals(data.toString(), copy.toString());
		// Time is endTime minus startTime, 3500 − 1000 = 2500. Receiving 0, 2, 2 gives three
		// received, one lost (packet 1) and one duplicate.
		assertEquals("Time: 2500 Snd: 7 Rcv: 3 Lst: 1 Dup: 1 OOO: 0", copy.getTextForConsole());
	}
}
