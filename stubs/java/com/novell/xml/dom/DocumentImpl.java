// Stand-in for the XML library's DOM document, built on Apache Xerces' DOM: every element it
// creates (directly, by import, clone or parse) is an ElementImpl.
package com.novell.xml.dom;

import com.novell.xml.util.ExpandedQName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl implements NodeImpl {
	public Element createElement(String name) throws DOMException {
		if (errorChecking && !isXMLName(name, "1.1".equals(getXmlVersion()))) {
			throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid element name: " + name);
		}
		return new ElementImpl(this, name);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		return new ElementImpl(this, namespaceURI, qualifiedName);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
		throws DOMException {
		return new ElementImpl(this, namespaceURI, qualifiedName, localName);
	}

	public ExpandedQName getExpandedName() {
		return null;
	}
}
