// Stand-in for the XML library's XPath failure (a checked exception).
package com.novell.xml.xpath;

public class XPathEvaluationException extends Exception {
	public XPathEvaluationException(String msg) {
		super(msg);
	}

	public XPathEvaluationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
