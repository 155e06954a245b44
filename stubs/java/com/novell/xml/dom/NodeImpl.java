// Stand-in for the XML library's DOM node type: what the engine casts live nodes to
// (the stand-in's Document and ElementImpl implement it).
package com.novell.xml.dom;

import com.novell.xml.util.ExpandedQName;

import org.w3c.dom.Node;

public interface NodeImpl extends Node {
	/** The node's (namespace URI, local name); null for nodes without a name of their own. */
	ExpandedQName getExpandedName();
}
