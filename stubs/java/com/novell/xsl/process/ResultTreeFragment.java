// Stand-in for the XSLT processor's result tree fragment, as Java extension methods receive it.
package com.novell.xsl.process;

import org.w3c.dom.Node;

public class ResultTreeFragment {
	private final Node root;

	/** root: a DocumentFragment whose children are the fragment's top-level nodes. */
	public ResultTreeFragment(Node root) {
		this.root = root;
	}

	public Node getRoot() {
		return root;
	}
}
