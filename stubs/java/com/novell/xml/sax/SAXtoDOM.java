// Stand-in for the XML library's SAX1-to-DOM builder: builds SAX1 events into a given document,
// namespace-aware (createElementNS) wherever the prefixes are declared.
package com.novell.xml.sax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SAXtoDOM implements DocumentCommentHandler, DTDHandler {
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
	private final Document document;
	private Node current;
	/** Prefix ("" for the default namespace) to URI, one map for each open element. */
	private final ArrayList<Map<String, String>> scopes = new ArrayList<>();

	public SAXtoDOM(Document target) {
		document = target;
		current = target;
		startDocument();
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() {
		current = document;
		scopes.clear();
		Map<String, String> top = new HashMap<>();
		top.put("xml", "http://www.w3.org/XML/1998/namespace");
		scopes.add(top);
	}

	public void endDocument() {
	}

	public void startElement(String name, AttributeList atts) throws SAXException {
		Map<String, String> parent = scopes.get(scopes.size() - 1);
		Map<String, String> scope = parent;
		for (int i = 0; i < atts.getLength(); i++) {
			String a = atts.getName(i);
			if (a.equals("xmlns") || a.startsWith("xmlns:")) {
				if (scope == parent) {
					scope = new HashMap<>(parent);
				}
				scope.put(a.length() == 5 ? "" : a.substring(6), atts.getValue(i));
			}
		}
		scopes.add(scope);

		try {
			startElement(name, atts, scope);
		}
		catch (DOMException e) {
			throw new SAXException(name + ": " + e.getMessage(), e);
		}
	}

	private void startElement(String name, AttributeList atts, Map<String, String> scope) {
		String uri = namespace(name, scope, true);
		Element e = uri == null && name.indexOf(':') > 0
			? document.createElement(name) : document.createElementNS(uri, name);
		for (int i = 0; i < atts.getLength(); i++) {
			String a = atts.getName(i);
			if (a.equals("xmlns") || a.startsWith("xmlns:")) {
				e.setAttributeNS(XMLNS, a, atts.getValue(i));
			}
			else {
				String au = namespace(a, scope, false);
				if (au == null && a.indexOf(':') > 0) {
					e.setAttribute(a, atts.getValue(i));
				}
				else {
					e.setAttributeNS(au, a, atts.getValue(i));
				}
			}
		}
		current.appendChild(e);
		current = e;
	}

	/** The URI bound to the name's prefix; null when none (or the prefix is undeclared). */
	private static String namespace(String name, Map<String, String> scope, boolean useDefault) {
		int colon = name.indexOf(':');
		if (colon < 0 && !useDefault) {
			return null;
		}
		String uri = scope.get(colon < 0 ? "" : name.substring(0, colon));
		return uri == null || uri.length() == 0 ? null : uri;
	}

	public void endElement(String name) {
		current = current.getParentNode();
		scopes.remove(scopes.size() - 1);
	}

	/** Adjacent text is merged into one Text node; text outside the root element is dropped. */
	public void characters(char[] ch, int start, int length) {
		if (current == document) {
			return;
		}
		Node last = current.getLastChild();
		if (last != null && last.getNodeType() == Node.TEXT_NODE) {
			((org.w3c.dom.Text) last).appendData(new String(ch, start, length));
		}
		else {
			current.appendChild(document.createTextNode(new String(ch, start, length)));
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
		characters(ch, start, length);
	}

	public void processingInstruction(String target, String data) {
		current.appendChild(document.createProcessingInstruction(target, data));
	}

	public void comment(String text) {
		current.appendChild(document.createComment(text));
	}

	public void notationDecl(String name, String publicId, String systemId) {
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
	}
}
