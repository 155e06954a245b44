// Stand-in for the XML library's SAX1 document handler that also receives comments.
package com.novell.xml.sax;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

public interface DocumentCommentHandler extends DocumentHandler {
	void comment(String text) throws SAXException;
}
