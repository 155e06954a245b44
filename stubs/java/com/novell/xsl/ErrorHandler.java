// Stand-in for the XSLT processor's error handler: receives stylesheet errors and warnings.
package com.novell.xsl;

public interface ErrorHandler {
	void error(String msg) throws XSLException;

	void warning(String msg) throws XSLException;
}
