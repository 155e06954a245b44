// Stand-in for the XSLT processor's message handler: receives each xsl:message content as a
// DocumentFragment.
package com.novell.xsl;

import org.w3c.dom.Node;

public interface MessageHandler {
	void message(Node msg);
}
