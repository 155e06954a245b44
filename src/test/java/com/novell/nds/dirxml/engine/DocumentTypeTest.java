/*
 * Tests documents with an internal DTD that declares a notation and an unparsed entity, both by
 * system identifier only. One test passes such a document to the shim "loopbackshim" through
 * NativeDriverShim and expects a schema-def element back; the other checks that
 * XdsUtil.cloneDocument keeps the nds root but drops the document type.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.novell.nds.dirxml.driver.XmlDocument;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Documents with a document type declaration: declarations without a public identifier, jobs 5 and 14. */
class DocumentTypeTest {
	static final String DOC = "<!DOCTYPE nds [<!NOTATION gif SYSTEM \"image/gif\">"
		+ "<!ENTITY logo SYSTEM \"logo.gif\" NDATA gif>]><nds><input/></nds>";

	@Test
	void nativeShimReceivesTheDocument() throws Exception {
		// The native library must be loaded before NativeDriverShim is built.
		System.loadLibrary("dirxmlhost");
		XmlDocument schema = new NativeDriverShim("loopbackshim").getSchema(new XmlDocument(DOC));
		assertNotNull(XdsUtil.getFirstElementByTagName(schema.getDocument(), "schema-def"));
	}

	@Test
	void publisherCopyLeavesOutTheDocumentType() {
		Document copy = XdsUtil.cloneDocument(new XmlDocument(DOC).getDocument());
		assertEquals("nds", copy.getDocumentElement().getNodeName());
		assertNull(copy.getDoctype());
	}
}
