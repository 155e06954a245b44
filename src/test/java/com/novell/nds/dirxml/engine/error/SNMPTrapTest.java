/*
 * Checks the trap sender end to end: each trap case binds a UDP listener on loopback at the trap
 * port, runs main with an address, a community, an OID, three numbers and optional OID/value
 * pairs, and then inspects the BER bytes it receives; a third case encodes one value directly.
 */
package com.novell.nds.dirxml.engine.error;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SNMPTrapTest {

	/** Runs main with these arguments and returns the datagram a loopback listener got. */
	static byte[] trap(String... args) throws Exception {
		// The listener is bound before main runs so the datagram has a receiver, and the 5000 ms
		// timeout makes receive throw rather than hang if nothing arrives.
		try (DatagramSocket listener = new DatagramSocket(SNMPTrap.SNMP_UDP_TRAP_PORT, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(5000);
			SNMPTrap.main(args);
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			listener.receive(p);
			return Arrays.copyOf(p.getData(), p.getLength());
		}
	}

	@Test
	void mainSendsTrapToListener() throws Exception {
		byte[] b = trap("127.0.0.1", "secret", "1.3.6.1.4.1.23", "6", "2", "100", "1.3.6.1.2.1.1.5.0", "7");
		assertEquals(0x30, b[0] & 0xff);
		String s = new String(b, "ISO-8859-1");
		assertTrue(s.contains("secret"));
		// 0xA4 is the trap PDU tag, which must come after the community string.
		assertTrue(s.indexOf((char) 0xA4) > s.indexOf("secret"));
	}

	@Test
	void trapWithoutPairsEndsInAnEmptySequence() throws Exception {
		byte[] b = trap("127.0.0.1", "public", "1.3.6.1.4.1.23", "0", "0", "123456");
		assertArrayEquals(new byte[] {0x30, 0}, Arrays.copyOfRange(b, b.length - 2, b.length));
	}

	@Test
	void characterValueEncodesAsInteger() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ASN1Value('A').encode(out);
		assertArrayEquals(new byte[] {2, 1, 0x41}, out.toByteArray());
	}
}
