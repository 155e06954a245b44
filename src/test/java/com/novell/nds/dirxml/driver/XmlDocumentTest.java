/*
 * Tests XmlDocument, which holds one XML document and converts it between DOM, string, encoded
 * bytes and SAX forms on request. A string is parsed, written as UTF-16 bytes and parsed again,
 * and a DOM is rebuilt from the SAX form, each time checking that the non-ASCII CN value survives.
 * Parsing is lazy and reports failures through getParserErrorMsgs instead of throwing. Setting a
 * new form discards the forms already computed from the old one.
 */
package com.novell.nds.dirxml.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** One document handed between engine and shim as DOM, string, bytes or SAX source. */
class XmlDocumentTest {
	/**
	 * The CN value has non-ASCII letters, so a charset slip in any byte round trip shows up in the
	 * comparison.
	 */
	private static final String XDS = "<nds><input><add class-name=\"User\"><add-attr attr-name=\"CN\">"
		+ "<value>J\u00e9r\u00f4me</value></add-attr></add></input></nds>";

	private static String cn(Document d) {
		return d.getElementsByTagName("value").item(0).getTextContent();
	}

	@Test
	void oneDocumentInEveryForm() throws Exception {
		XmlDocument fromString = new XmlDocument(XDS);
		assertEquals("J\u00e9r\u00f4me", cn(fromString.getDocument()));

		// UTF-16 rather than UTF-8, so the byte constructor, given no encoding, must work it out
		// from the bytes.
		byte[] bytes = new XmlDocument(fromString.getDocument()).getDocumentBytes("UTF-16");
		assertEquals("J\u00e9r\u00f4me", cn(new XmlDocument(bytes).getDocument()));

		// An empty InputSource is enough here, as the SAX form from getDocumentSAX carries the
		// content.
		XmlDocument fromSax = new XmlDocument(fromString.getDocumentSAX(), new InputSource());
		assertEquals("add", fromSax.getDocument().getElementsByTagName("add").item(0).getNodeName());
		assertEquals("J\u00e9r\u00f4me", cn(new XmlDocument(fromSax.getDocumentString()).getDocument()));
		assertTrue(fromString.getParserErrorMsgs().isEmpty());
	}

	@Test
	void parseErrorsAreCollectedNotThrown() {
		XmlDocument doc = new XmlDocument("<nds><input></nds>");
		// Nothing is parsed until getDocument, so the error list is empty before that call;
		// afterwards the malformed input gives null and a non-empty list.
		assertTrue(doc.getParserErrorMsgs().isEmpty(), "no parser yet");
		assertNull(doc.getDocument());
		assertFalse(doc.getParserErrorMsgs().isEmpty());

		// readDocument on the same object replaces the failed parse with a good one.
		doc.readDocument(new ByteArrayInputStream(XDS.getBytes(StandardCharsets.UTF_8)));
		assertEquals("J\u00e9r\u00f4me", cn(doc.getDocument()));
	}

	@Test
	void settingOneFormDropsTheOthers() {
		XmlDocument doc = new XmlDocument(XDS);
		// DOM and UTF-8 bytes are built first, so setDocument must drop both cached forms for the
		// checks below to see the new content.
		doc.getDocument();
		doc.getDocumentBytes("UTF-8");
		doc.setDocument("<nds><output/></nds>");
		assertEquals("output", doc.getDocument().getDocumentElement().getFirstChild().getNodeName());
		assertTrue(new String(doc.getDocumentBytes("UTF-8"), StandardCharsets.UTF_8).contains("<output/>"));
	}
}
