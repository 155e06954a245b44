// Stand-in for the XML library's DOM parser, handed on to Apache Xerces; it builds stand-in
// documents (DocumentImpl) and keeps the error messages of the last parse instead of throwing.
package com.novell.xml.parser;

import com.novell.xml.dom.DocumentImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLParser {
	private Vector errors = new Vector();
	private String contextURI;

	/** Parses bytes (encoding from the stream); null on a fatal error. */
	public Document parse(InputStream in) {
		return parse(new InputSource(in));
	}

	/** Parses characters (a declared encoding is ignored); null on a fatal error. */
	public Document parse(Reader in) {
		return parse(new InputSource(in));
	}

	private Document parse(InputSource source) {
		errors = new Vector();
		if (contextURI != null) {
			source.setSystemId(contextURI);
		}
		try {
			DocumentBuilderFactory f = new DocumentBuilderFactoryImpl();
			f.setNamespaceAware(true);
			f.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);
			f.setAttribute("http://apache.org/xml/properties/dom/document-class-name",
				DocumentImpl.class.getName());
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) {
					record(e);
				}

				public void fatalError(SAXParseException e) throws SAXException {
					record(e);
					throw e;
				}
			});
			return b.parse(source);
		}
		catch (SAXParseException e) {
			// already recorded by the error handler
		}
		catch (SAXException | IOException | ParserConfigurationException e) {
			errors.add(e.toString());
		}
		return null;
	}

	private void record(SAXParseException e) {
		errors.add("line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": "
			+ e.getMessage());
	}

	/** The messages (Strings) of the last parse; empty if none. */
	public Vector getErrorMsgs() {
		return errors;
	}

	public boolean anyErrors() {
		return !errors.isEmpty();
	}

	/** All messages, one a line. */
	public String getErrorMsgString() {
		return String.join("\n", errors);
	}

	/** Base URI for this and later parses: relative references resolve against it. */
	public void setContextURI(String uri) throws MalformedURLException {
		contextURI = uri;
	}
}
