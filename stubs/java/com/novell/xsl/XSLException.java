// Stand-in for the XSLT processor's checked exception.
package com.novell.xsl;

public class XSLException extends Exception {
	public XSLException(String msg) {
		super(msg);
	}

	public XSLException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
