package com.novell.nds.dirxml.engine.error;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SNMPTrapTest {

	@Test
	void mainSendsTrapToListener() throws Exception {
		try (DatagramSocket listener = new DatagramSocket(SNMPTrap.SNMP_UDP_TRAP_PORT, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(5000);
			SNMPTrap.main(new String[] {"127.0.0.1", "secret", "1.3.6.1.4.1.23", "6", "2", "100", "1.3.6.1.2.1.1.5.0", "7"});
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			listener.receive(p);
			byte[] b = Arrays.copyOf(p.getData(), p.getLength());
			assertEquals(0x30, b[0] & 0xff);
			String s = new String(b, "ISO-8859-1");
			assertTrue(s.contains("secret"));
			assertTrue(s.indexOf((char) 0xA4) > s.indexOf("secret"));
		}
	}
}
