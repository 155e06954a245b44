/*
 * Holds one XML document in whichever form it was given (DOM tree, string, byte array, or SAX
 * parser with input source) and converts between forms on demand. Each setDocument overload stores
 * one form and clears the others, so forms cached from an earlier document are discarded. The
 * getters build a missing form from an existing one and cache it. Conversions pass through
 * getDocument: the string and byte forms come from serializing the DOM with writeDocument, and the
 * SAX form wraps the DOM. Conversion failures are not thrown; they leave the requested form null.
 */
package com.novell.nds.dirxml.driver;

import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.DOMtoSAX;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.sax.SAXtoDOM;
import com.novell.xml.util.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class XmlDocument {
    protected Document documentDOM;
    protected String documentString;
    protected byte[] documentBytes;
    /**
     * Passed to the XmlWriter by both writeDocument overloads, so it only affects output written
     * after it is set.
     */
    protected boolean indent = false;
    /**
     * Set together with inputSource by setDocument(Parser, InputSource); getDocument runs this
     * parser over that source to build the DOM.
     */
    protected Parser saxParser;
    protected InputSource inputSource;

    /**
     * Created lazily by getParser and kept across setDocument calls, so getParserErrorMsgs reports
     * on the most recent parse it did.
     */
    protected XMLParser xmlDocParser;

    public XmlDocument() {
    }

    public XmlDocument(String document) {
	setDocument(document);
    }

    public XmlDocument(Document document) {
	setDocument(document);
    }

    public XmlDocument(Parser parser, InputSource source) {
        setDocument(parser, source);
    }

    public XmlDocument(byte[] document) {
	setDocument(document);
    }

    /**
     * Builds the DOM on the first call and caches it. It tries the SAX pair first, then the
     * string, then the bytes, and returns null if no form is set.
     */
    public Document getDocument() {
	if (documentDOM == null) {
            if (saxParser != null) {
                documentDOM = DocumentFactory.newDocument();
                SAXtoDOM saxHandler = new SAXtoDOM(documentDOM);
                saxParser.setDocumentHandler(saxHandler);
                saxParser.setDTDHandler(saxHandler);
                try {
                    saxParser.parse(inputSource);
                }
                catch (SAXException | IOException e) {
                    // A failed SAX parse discards the partly built tree, so null is returned and
                    // the next call tries the parse again.
                    documentDOM = null;
                }
            }
            else if (documentString != null) {
                documentDOM = getParser().parse(new StringReader(documentString));
            }
	    else if (documentBytes != null) {
                documentDOM = getParser().parse(new ByteArrayInputStream(documentBytes));
	    }
        }
        return documentDOM;
    }

    /**
     * Encodes the string form if there is one. Otherwise it builds the DOM if needed and
     * serializes it in the given encoding. An unsupported encoding or write error is swallowed and
     * leaves the result null.
     */
    public byte[] getDocumentBytes(String encoding) {
	if (documentBytes == null) {
	    try {
		if (documentString != null) {
		    documentBytes = documentString.getBytes(encoding);
		}
		else if (documentDOM == null) {
		    getDocument();
	     	}

            	if (documentDOM != null) {
                    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                    writeDocument(byteArray, encoding);
                    documentBytes = byteArray.toByteArray();
            	}
	    }
            catch (IOException e) {
	    }
        }
	return documentBytes;
    }

    public InputSource getDocumentInputSource() {
        if (inputSource == null) {
            inputSource = new InputSource();
        }
        return inputSource;
    }

    public Parser getDocumentSAX() {
        if (saxParser == null) {
            getDocument();
            if (documentDOM != null) {
                // getDocument returns the cached tree here, and DOMtoSAX replays it as SAX events.
                saxParser = new DOMtoSAX(getDocument());
            }
        }
        return saxParser;
    }

    public String getDocumentString() {
        if (documentString == null) {
	    try {
		if (documentBytes != null) {
		    // Decodes with the platform default charset, not with any encoding declared inside the
		    // XML.
		    documentString = new String(documentBytes);
		}
		else if (documentDOM == null) {
		    getDocument();
	     	}

                if (documentDOM != null) {
                    StringWriter theString = new StringWriter();
                    writeDocument(theString);
                    documentString = theString.toString();
                }
            }
            catch (IOException e) {
            }
        }
	return documentString;
    }

    public boolean getIndent() {
	return indent;
    }

    public XMLParser getParser() {
        if (xmlDocParser == null) {
            xmlDocParser = XMLParserFactory.newParser();
        }

        return xmlDocParser;
    }

    public Vector getParserErrorMsgs() {
        if (xmlDocParser == null) {
            // No parse has gone through getParser yet, so an empty Vector is returned instead of
            // null.
            return new Vector();
        }
        else {
            return xmlDocParser.getErrorMsgs();
        }
    }

    public XmlWriter getXmlWriter(OutputStream output, String encoding)
        throws UnsupportedEncodingException
    {
	return new DOMWriter(getDocument(), output, encoding);
    }

    public XmlWriter getXmlWriter(Writer output) {
	return new DOMWriter(getDocument(), output);
    }

    public void readDocument(InputStream document) {
	// Parses eagerly and stores the tree through setDocument(Document), which drops every other
	// cached form.
	setDocument(getParser().parse(document));
    }

    public void readDocument(InputStream document, String uri)
        throws MalformedURLException
    {
        // The context URI stays set on the shared parser, so it also applies to later parses
        // through getParser.
        getParser().setContextURI(uri);
	setDocument(getParser().parse(document));
    }

    public void readDocument(Reader document) {
	setDocument(getParser().parse(document));
    }

    public void setDocument(String document) {
	documentDOM = null;
	documentString = document;
	documentBytes = null;
        saxParser = null;
        inputSource = null;
    }

    public void setDocument(Document document) {
	documentDOM = document;
	documentString = null;
	documentBytes = null;
        saxParser = null;
        inputSource = null;
    }

    public void setDocument(Parser sax, InputSource source) {
        documentDOM = null;
        documentString = null;
        documentBytes = null;
        saxParser = sax;
        inputSource = source;
    }

    public void setDocument(byte[] document) {
	documentDOM = null;
	documentString = null;
	documentBytes = document;
        saxParser = null;
        inputSource = null;
    }

    public void setIndent(boolean doIndent) {
	indent = doIndent;
    }

    public void writeDocument(OutputStream output, String encoding)
        throws IOException, UnsupportedEncodingException
    {
	XmlWriter writer = getXmlWriter(output, encoding);
	writer.setIndent(indent);
	writer.write();
	// Flushes but does not close the stream; closing is left to the caller.
	output.flush();
    }

    public void writeDocument(Writer output) throws IOException {
	XmlWriter writer = getXmlWriter(output);
	writer.setIndent(indent);
	writer.write();
	output.flush();
    }
}
