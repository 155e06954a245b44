// Stand-in for the XML library's DOM element class, built on Apache Xerces' DOM; every element
// of a stand-in document (DocumentImpl) is one, namespace-aware or DOM Level 1.
package com.novell.xml.dom;

import com.novell.xml.util.ExpandedQName;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

public class ElementImpl extends ElementNSImpl implements NodeImpl {
	/** A DOM Level 1 element: no local name, no namespace URI. */
	protected ElementImpl(CoreDocumentImpl owner, String name) {
		super(owner, name);
	}

	protected ElementImpl(CoreDocumentImpl owner, String namespaceURI, String qualifiedName) {
		super(owner, namespaceURI, qualifiedName);
	}

	protected ElementImpl(CoreDocumentImpl owner, String namespaceURI, String qualifiedName,
		String localName) {
		super(owner, namespaceURI, qualifiedName, localName);
	}

	/** DOM Level 1 elements have no prefix. */
	public String getPrefix() {
		return getLocalName() == null ? null : super.getPrefix();
	}

	public ExpandedQName getExpandedName() {
		return new ExpandedQName(DOMUtil.namespaceURI(this), DOMUtil.getLocalName(this));
	}
}
