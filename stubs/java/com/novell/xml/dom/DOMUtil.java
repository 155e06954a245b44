// Stand-in for the XML library's static DOM helpers (names, namespaces, printing, whitespace).
package com.novell.xml.dom;

import com.novell.xml.util.NamespaceName;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtil {
	/** The local name; for a DOM Level 1 element the part of the name after the colon. */
	public static String getLocalName(Element e) {
		String local = e.getLocalName();
		if (local != null) {
			return local;
		}
		String name = e.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/** The element's namespace; the one for "" when it has none. */
	public static NamespaceName getNamespaceName(Element e) {
		return new NamespaceName(namespaceURI(e));
	}

	/**
	 * The namespace URI, or "" when none. A DOM Level 1 element's prefix is resolved through the
	 * xmlns attributes on it and its ancestors.
	 */
	static String namespaceURI(Element e) {
		if (e.getLocalName() != null) {
			String uri = e.getNamespaceURI();
			return uri == null ? "" : uri;
		}
		String name = e.getNodeName();
		int colon = name.indexOf(':');
		String attr = colon < 0 ? "xmlns" : "xmlns:" + name.substring(0, colon);
		for (Node n = e; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			if (((Element) n).hasAttribute(attr)) {
				return ((Element) n).getAttribute(attr);
			}
		}
		return "";
	}

	/** Writes the whole document, with declaration and indented. */
	public static void printDocumentWithFormat(Writer w, Document d) throws IOException {
		DOMWriter writer = new DOMWriter(d, w);
		writer.setIndent(true);
		writer.write();
	}

	/** Writes any node as indented XML without a declaration. */
	public static void printFragment(Writer w, Node n) throws IOException {
		DOMWriter writer = new DOMWriter(n, w);
		writer.setWriteDeclaration(false);
		writer.setIndent(true);
		writer.write();
	}

	/** Removes the whitespace-only text nodes below n (n itself stays). */
	public static void stripWhitespace(Node n) {
		Node child = n.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE) {
				if (isSpace(child.getNodeValue())) {
					n.removeChild(child);
				}
			}
			else {
				stripWhitespace(child);
			}
			child = next;
		}
	}

	/** True if s holds only XML whitespace. */
	static boolean isSpace(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
				return false;
			}
		}
		return true;
	}
}
