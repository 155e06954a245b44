// Stand-in for the XML library's XPath node-set: a cursor over a NodeList in document order.
package com.novell.xml.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeSet {
	private final NodeList nodes;
	private int index;

	public NodeSet(NodeList nodes) {
		this.nodes = nodes;
	}

	/** Back to the first node; null if the set is empty. */
	public Node first() {
		index = 0;
		return nodes.item(0);
	}

	/** The next node, or null past the end. */
	public Node next() {
		return index < nodes.getLength() ? nodes.item(++index) : null;
	}
}
