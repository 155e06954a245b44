// Stand-in for the XML library's DOM serializer; writeTree is the per-node hook subclasses override.
package com.novell.xml.dom;

import com.novell.xml.util.XmlWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMWriter implements XmlWriter {
	/** Everything is written here, in order; subclasses may write to it directly. */
	protected Writer writer;
	private Node node;
	/** Label for the declaration, or null to leave encoding out. */
	private String encoding;
	/** Null when every character can be written as it is. */
	private CharsetEncoder encoder;
	private boolean indent = false;
	/** By default only a Document gets a declaration. */
	private boolean writeDeclaration;
	private int depth;

	public DOMWriter(Node node, OutputStream out, String encoding)
	throws UnsupportedEncodingException {
		OutputStreamWriter w = new OutputStreamWriter(out, encoding);
		init(node, new BufferedWriter(w), Charset.forName(w.getEncoding()), encoding);
	}

	/** The declaration names the charset only when out is an OutputStreamWriter. */
	public DOMWriter(Node node, Writer out) {
		Charset cs = out instanceof OutputStreamWriter
			? Charset.forName(((OutputStreamWriter) out).getEncoding()) : null;
		init(node, out, cs, cs == null ? null : cs.name());
	}

	private void init(Node node, Writer out, Charset cs, String label) {
		this.node = node;
		this.writer = out;
		this.encoding = label;
		this.encoder = cs == null ? null : cs.newEncoder();
		this.writeDeclaration = node != null && node.getNodeType() == Node.DOCUMENT_NODE;
	}

	/** Two spaces per level before each child of element-only content. */
	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	public void setWriteDeclaration(boolean writeDeclaration) {
		this.writeDeclaration = writeDeclaration;
	}

	/** Writes the declaration if asked, then the node, and flushes (without closing). */
	public void write() throws IOException {
		if (writeDeclaration) {
			writer.write("<?xml version=\"1.0\""
				+ (encoding == null ? "" : " encoding=\"" + encoding + "\"") + "?>\n");
		}
		depth = 0;
		writeTree(node);
		writer.flush();
	}

	/** Writes one node and its subtree; attributes and children go through this method too. */
	protected void writeTree(Node node) throws IOException {
		if (node == null) {
			return;
		}
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			String name = node.getNodeName();
			writer.write("<" + name);
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				writeTree(attrs.item(i));
			}
			if (!node.hasChildNodes()) {
				writer.write("/>");
				break;
			}
			writer.write(">");
			writeChildren(node);
			writer.write("</" + name + ">");
			break;
		case Node.ATTRIBUTE_NODE:
			writer.write(" " + node.getNodeName() + "=\"");
			escape(node.getNodeValue(), true);
			writer.write("\"");
			break;
		case Node.TEXT_NODE:
			escape(node.getNodeValue(), false);
			break;
		case Node.CDATA_SECTION_NODE:
			writer.write("<![CDATA[" + node.getNodeValue().replace("]]>", "]]]]><![CDATA[>") + "]]>");
			break;
		case Node.COMMENT_NODE:
			writer.write("<!--" + node.getNodeValue() + "-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			String data = node.getNodeValue();
			writer.write("<?" + node.getNodeName()
				+ (data == null || data.length() == 0 ? "" : " " + data) + "?>");
			break;
		case Node.ENTITY_REFERENCE_NODE:
			writer.write("&" + node.getNodeName() + ";");
			break;
		case Node.DOCUMENT_TYPE_NODE:
			DocumentType dt = (DocumentType) node;
			writer.write("<!DOCTYPE " + dt.getName());
			if (dt.getPublicId() != null) {
				writer.write(" PUBLIC \"" + dt.getPublicId() + "\" \"" + dt.getSystemId() + "\"");
			}
			else if (dt.getSystemId() != null) {
				writer.write(" SYSTEM \"" + dt.getSystemId() + "\"");
			}
			if (dt.getInternalSubset() != null) {
				writer.write(" [" + dt.getInternalSubset() + "]");
			}
			writer.write(">");
			break;
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			writeChildren(node);
			break;
		}
	}

	private void writeChildren(Node parent) throws IOException {
		boolean pretty = indent && elementOnly(parent);
		boolean top = parent.getNodeType() != Node.ELEMENT_NODE;
		if (!top) {
			depth++;
		}
		boolean first = true;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (pretty) {
				if (c.getNodeType() == Node.TEXT_NODE) {
					continue;	// only whitespace here
				}
				if (!top || !first) {
					newline();
				}
				first = false;
			}
			writeTree(c);
		}
		if (!top) {
			depth--;
			if (pretty) {
				newline();
			}
		}
	}

	/** True if the children hold no text other than whitespace. */
	private static boolean elementOnly(Node parent) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			switch (c.getNodeType()) {
			case Node.TEXT_NODE:
				if (!DOMUtil.isSpace(c.getNodeValue())) {
					return false;
				}
				break;
			case Node.CDATA_SECTION_NODE:
			case Node.ENTITY_REFERENCE_NODE:
				return false;
			}
		}
		return true;
	}

	private void newline() throws IOException {
		writer.write("\n");
		for (int i = 0; i < depth; i++) {
			writer.write("  ");
		}
	}

	/** Escapes markup characters; characters the charset cannot hold become character references. */
	private void escape(String s, boolean attr) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String r = null;
			switch (c) {
			case '&': r = "&amp;"; break;
			case '<': r = "&lt;"; break;
			case '>': if (!attr) r = "&gt;"; break;
			case '"': if (attr) r = "&quot;"; break;
			case '\t': case '\n': case '\r': if (attr) r = "&#" + (int) c + ";"; break;
			}
			if (r == null && c >= 0x80 && encoder != null) {
				int cp = s.codePointAt(i);
				int n = Character.charCount(cp);
				r = s.substring(i, i + n);
				if (!encoder.canEncode(r)) {
					r = "&#x" + Integer.toHexString(cp).toUpperCase() + ";";
				}
				i += n - 1;
			}
			if (r != null) {
				writer.write(r);
			}
			else {
				writer.write(c);
			}
		}
	}
}
