// Stand-in for the XML library's document factory: new empty documents of the stand-in DOM.
package com.novell.xml.dom;

import org.w3c.dom.Document;

public class DocumentFactory {
	/** A new, empty, namespace-capable document whose elements are ElementImpl. */
	public static Document newDocument() {
		return new DocumentImpl();
	}
}
