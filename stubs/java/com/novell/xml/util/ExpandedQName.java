// Stand-in for the XML library's expanded name: a (namespace URI, local name) value; null and "" are the same namespace.
package com.novell.xml.util;

public class ExpandedQName {
	private final String namespaceURI;
	private final String localName;

	public ExpandedQName(String namespaceURI, String localName) {
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
		this.localName = localName;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ExpandedQName)) {
			return false;
		}
		ExpandedQName q = (ExpandedQName) o;
		return namespaceURI.equals(q.namespaceURI)
			&& (localName == null ? q.localName == null : localName.equals(q.localName));
	}

	public int hashCode() {
		return namespaceURI.hashCode() * 31 + (localName == null ? 0 : localName.hashCode());
	}
}
