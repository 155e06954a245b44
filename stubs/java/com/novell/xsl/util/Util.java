// Stand-in for the XSLT processor's utilities: the XPath 1.0 string-value of a node.
package com.novell.xsl.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Util {
	public static String getXSLStringValue(Node n) {
		if (n.getNodeType() == Node.DOCUMENT_NODE) {
			Element e = ((Document) n).getDocumentElement();
			return e == null ? "" : e.getTextContent();
		}
		return n.getTextContent();
	}
}
