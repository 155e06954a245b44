// Stand-in for the XML library's DOM-to-SAX1 driver: a SAX1 Parser that walks the DOM it was given.
package com.novell.xml.dom;

import com.novell.xml.sax.DocumentCommentHandler;

import java.io.IOException;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

public class DOMtoSAX implements Parser {
	private final Document document;
	private DocumentHandler documentHandler;
	private DTDHandler dtdHandler;

	public DOMtoSAX(Document doc) {
		document = doc;
	}

	public void setLocale(Locale locale) {
	}

	public void setEntityResolver(EntityResolver resolver) {
	}

	public void setDTDHandler(DTDHandler handler) {
		dtdHandler = handler;
	}

	public void setDocumentHandler(DocumentHandler handler) {
		documentHandler = handler;
	}

	public void setErrorHandler(ErrorHandler handler) {
	}

	/** The source is ignored: the events come from the document given to the constructor. */
	public void parse(InputSource source) throws SAXException, IOException {
		parse();
	}

	public void parse(String systemId) throws SAXException, IOException {
		parse();
	}

	private void parse() throws SAXException {
		DocumentType dt = document.getDoctype();
		if (dtdHandler != null && dt != null) {
			NamedNodeMap m = dt.getNotations();
			for (int i = 0; i < m.getLength(); i++) {
				Notation n = (Notation) m.item(i);
				dtdHandler.notationDecl(n.getNodeName(), n.getPublicId(), n.getSystemId());
			}
			m = dt.getEntities();
			for (int i = 0; i < m.getLength(); i++) {
				Entity e = (Entity) m.item(i);
				if (e.getNotationName() != null) {
					dtdHandler.unparsedEntityDecl(e.getNodeName(), e.getPublicId(), e.getSystemId(),
						e.getNotationName());
				}
			}
		}
		if (documentHandler == null) {
			return;
		}
		documentHandler.startDocument();
		walkChildren(document);
		documentHandler.endDocument();
	}

	private void walkChildren(Node parent) throws SAXException {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			walk(n);
		}
	}

	private void walk(Node n) throws SAXException {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
			AttributeListImpl atts = new AttributeListImpl();
			NamedNodeMap m = n.getAttributes();
			for (int i = 0; i < m.getLength(); i++) {
				atts.addAttribute(m.item(i).getNodeName(), "CDATA", m.item(i).getNodeValue());
			}
			documentHandler.startElement(n.getNodeName(), atts);
			walkChildren(n);
			documentHandler.endElement(n.getNodeName());
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			char[] ch = n.getNodeValue().toCharArray();
			documentHandler.characters(ch, 0, ch.length);
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			documentHandler.processingInstruction(n.getNodeName(), n.getNodeValue());
			break;
		case Node.COMMENT_NODE:
			if (documentHandler instanceof DocumentCommentHandler) {
				((DocumentCommentHandler) documentHandler).comment(n.getNodeValue());
			}
			break;
		case Node.ENTITY_REFERENCE_NODE:
			walkChildren(n);
			break;
		}
	}
}
