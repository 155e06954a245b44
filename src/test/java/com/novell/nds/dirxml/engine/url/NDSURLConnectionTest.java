/*
 * Loads a small tree into the directory, registers the NDS URL handlers and reads the data back
 * three ways. An xds URL answers a query as a DOM document of instances, a stream URL returns one
 * attribute's raw bytes, and a haha URL unmasks a file so that byte-by-byte and bulk reads must
 * give the same bytes. Registration must come before these URLs are created, because the URL
 * constructor rejects a protocol that has no handler.
 */
package com.novell.nds.dirxml.engine.url;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import novell.jclient.Directory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.DriverRunTest;

/** Job 11: directory data read through the vnd.nds.xds and vnd.nds.stream URLs that stylesheets use. */
class NDSURLConnectionTest {

	@TempDir
	Path dir;

	@Test
	void xdsAndStreamUrlsReadTheDirectory() throws Exception {
		File schema = DriverRunTest.ROOT.resolve("stubs/data/schema.txt").toFile();
		Path data = dir.resolve("tree.txt");
		// Attribute lines with two colons hold base64 values; the stream URL below must return
		// this one as the bytes of <rule/>.
		Files.writeString(data, "tree: T1\n\ndn: \\T1\\acme\nobjectClass: Organization\n\n"
			+ "dn: \\T1\\acme\\bob\nobjectClass: User\nSurname: Smith\n\n"
			+ "dn: \\T1\\acme\\ann\nobjectClass: User\nSurname: Jones\n\n"
			+ "dn: \\T1\\acme\\Shared Rule\nobjectClass: DirXML-Rule\nXmlData:: PHJ1bGUvPg==\n");
		Directory.load(schema, data.toFile());
		NDSURLConnection.enableURLHandlers();

		Document d = (Document) new URL("vnd.nds.xds://T1/acme?one#Surname").getContent();
		NodeList instances = d.getElementsByTagName("instance");
		// Three instances, the three entries below \T1\acme, listed in file order so bob comes
		// first.
		assertEquals(3, instances.getLength());
		Element bob = (Element) instances.item(0);
		assertEquals("\\T1\\acme\\bob", bob.getAttribute("src-dn"));
		assertEquals("Smith", bob.getElementsByTagName("value").item(0).getTextContent());

		URLConnection c = new URL("vnd.nds.stream://T1/acme/Shared%20Rule").openConnection();
		byte[] rule = c.getInputStream().readAllBytes();
		assertEquals("<rule/>", new String(rule, StandardCharsets.UTF_8));
		assertSame(c.getInputStream(), c.getInputStream());
	}

	@Test
	void hahaUrlUnmasksAlikeInBulkAndByteReads() throws Exception {
		Path file = dir.resolve("masked.bin");
		byte[] masked = new byte[256];
		for (int i = 0; i < masked.length; i++)
			masked[i] = (byte) (i * 37 + 11);
		Files.write(file, masked);
		NDSURLConnection.enableURLHandlers();
		URL url = new URL("vnd.nds.haha", "", file.toString());

		ByteArrayOutputStream single = new ByteArrayOutputStream();
		try (InputStream in = url.openStream()) {
			for (int b; (b = in.read()) != -1;)
				single.write(b);
		}
		byte[] plain = single.toByteArray();
		assertEquals(masked.length, plain.length);
		// split ends one past the first unmasked byte with bit 7 set, so the bulk read of split
		// bytes stops right after that byte, and the remaining bytes, read one at a time, must
		// match the first pass.
		int split = 1;
		while ((plain[split - 1] & 0x80) == 0)
			split++;
		try (InputStream in = url.openStream()) {
			assertEquals(split, in.read(new byte[split]));
			for (int i = split; i < plain.length; i++)
				assertEquals(plain[i] & 0xff, in.read());
		}
	}
}
