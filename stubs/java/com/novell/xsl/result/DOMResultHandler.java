// Stand-in for the XSLT processor's DOM result target: the output becomes the children of a document.
package com.novell.xsl.result;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOMResultHandler {
	private final Node node;

	public DOMResultHandler(Document target) {
		node = target;
	}

	public Node getNode() {
		return node;
	}
}
