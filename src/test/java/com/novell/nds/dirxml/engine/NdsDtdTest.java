/*
 * Tests NdsDtd's builders for nds documents. createStatusDocument turns an exception into a status
 * element under output, taking its level from the exception and adding event-id only when one is
 * given. createAssociationElement writes an association id as text and its state as a named
 * attribute. status() checks the root element and returns the first child of output.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import novell.jclient.JCException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The <nds> documents the channels exchange: statuses from exceptions, association elements. */
class NdsDtdTest {

	private static Element status(Document d) {
		assertEquals("nds", d.getDocumentElement().getNodeName());
		return (Element) d.getElementsByTagName("output").item(0).getFirstChild();
	}

	@Test
	void statusLevelFromException() {
		// A VRDException wrapping a JCException with code -625 gives level "retry".
		Element s = status(NdsDtd.createStatusDocument(new VRDException(new JCException("connect", -625)), "e1"));
		assertEquals("retry", s.getAttribute("level"));
		assertEquals("e1", s.getAttribute("event-id"));

		// Any other exception gives "error" with its message as the text, and a null event id
		// leaves the attribute out.
		s = status(NdsDtd.createStatusDocument(new IllegalStateException("boom"), null));
		assertEquals("error", s.getAttribute("level"));
		assertFalse(s.hasAttribute("event-id"));
		assertEquals("boom", s.getTextContent());
	}

	@Test
	void associationStateNames() {
		// createDoc returns an element of a new document, so the owner document is the one to
		// build into.
		Document d = NdsDtd.createDoc("output").getOwnerDocument();
		Element a = NdsDtd.createAssociationElement(d, "bob-1", NdsConstants.ASSOCIATION_PENDING);
		assertEquals("pending", a.getAttribute("state"));
		assertEquals("bob-1", a.getTextContent());
		assertEquals("associated", NdsDtd.createAssociationElement(d, "x", NdsConstants.ASSOCIATION_PROCESSED).getAttribute("state"));
		// ASSOCIATION_ANY writes no state attribute, and an empty id adds no text node.
		a = NdsDtd.createAssociationElement(d, "", NdsConstants.ASSOCIATION_ANY);
		assertFalse(a.hasAttribute("state"));
		assertFalse(a.hasChildNodes());
	}
}
