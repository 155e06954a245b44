// Stand-in for the XML library's namespace name: one namespace URI, compared by value (null equals "").
package com.novell.xml.util;

public class NamespaceName {
	private final String uri;

	public NamespaceName(String uri) {
		this.uri = uri == null ? "" : uri;
	}

	public boolean equals(Object o) {
		return o instanceof NamespaceName && uri.equals(((NamespaceName) o).uri);
	}

	public int hashCode() {
		return uri.hashCode();
	}
}
