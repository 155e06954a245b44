/*
 * Relays the events of a SAX 1 parse to native code, one native method per handler callback. Both
 * constructors register the instance as document and DTD handler on the parser. The handle given
 * to parseForNative is stored and passed back unchanged with every event of that parse. Strings
 * cross as NUL-terminated char arrays, and repeated names come from a cache that all instances
 * share.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.sax.DocumentCommentHandler;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Map;

import java.io.IOException;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class JavaToNativeSAX implements DocumentCommentHandler, DTDHandler {
	private final InputSource inputSource;

	private final Parser saxParser;

	/**
	 * Zero until parseForNative stores the handle, so callbacks only carry a usable handle during
	 * a parse started there.
	 */
	private long native_this;

	/**
	 * Shared by all instances and threads, so it is only accessed while synchronized on itself;
	 * nothing in this class removes entries, so it holds one array per distinct name ever seen.
	 */
	private static Map stringMap = new HashMap();

	public JavaToNativeSAX(XmlDocument doc) {
		saxParser = doc.getDocumentSAX();
		inputSource = doc.getDocumentInputSource();
		saxParser.setDocumentHandler(this);
		saxParser.setDTDHandler(this);
	}
	
	public JavaToNativeSAX(Parser parser, InputSource src) {
		this.saxParser = parser;
		this.inputSource = src;
		this.saxParser.setDocumentHandler(this);
		this.saxParser.setDTDHandler(this);
	}

	private native void characters(long native_this, char[] data, int start, int length) throws SAXException;

	public void characters(char[] data, int start, int length) throws SAXException {
		characters(native_this, data, start, length);
	}

	private native void comment(long native_this, char[] text) throws SAXException;

	public void comment(String text) throws SAXException {
		// Comment text is converted without the cache, so varying text adds no entries to the
		// shared map.
		comment(native_this, getNativeString(text));
	}
	
	public void endDocument() throws org.xml.sax.SAXException {
		endDocument(native_this);
	}

	private native void endDocument(long native_this) throws SAXException;

	private native void endElement(long native_this, char[] name) throws SAXException;

	public void endElement(String element) throws SAXException {
		endElement(native_this, getCachedNativeString(element));
	}

	/**
	 * The same array goes to every caller for a given string, so a change made to it would show up
	 * in later callbacks; a null string maps to null and stays null.
	 */
	private char[] getCachedNativeString(String s) {
		char[] ret;
		synchronized (stringMap) {
			ret = (char[]) stringMap.get(s);
			if (ret == null) {
				ret = getNativeString(s);
				stringMap.put(s, ret);
			}
		}
		return ret;
	}

	/**
	 * Returns a NUL-terminated copy: "ab" becomes {'a','b',0}, length 3. An absent string, such as
	 * a missing public identifier, stays null.
	 */
	private char[] getNativeString(String s) {
		if (s == null) {
			return null;
		}
		char[] ret = new char[s.length() + 1];
		int len = s.length();
		s.getChars(0, len, ret, 0);
		ret[len] = 0;
		return ret;
	}

	public void ignorableWhitespace(char[] data, int start, int length) throws SAXException {
		/* Whitespace is passed to native code as ordinary character data */
		characters(native_this, data, start, length);
	}
	
	private native void notationDecl(long native_this, char[] name, char[] publicId, char[] systemId)
			throws SAXException;

	public void notationDecl(String name, String publicId, String systemId) throws SAXException {
		notationDecl(native_this, getCachedNativeString(name), getCachedNativeString(publicId), getCachedNativeString(systemId));
	}

	/**
	 * Not called from Java code in this class; the handle must be stored before parse because the
	 * parser fires the callbacks that read it while parse runs.
	 */
	private void parseForNative(long native_this) throws SAXException, IOException {
		this.native_this = native_this;
		saxParser.parse(this.inputSource);
	}

	private native void processingInstruction(long native_this, char[] target, char[] data)
			throws SAXException;

	public void processingInstruction(String target, String data) throws SAXException {
		// The target is a repeating name and is cached, but instruction data varies, so it is
		// converted fresh each time.
		processingInstruction(native_this, getCachedNativeString(target), getNativeString(data));
	}

	public void setDocumentLocator(Locator locator) {
	}
	
	public void startDocument() throws org.xml.sax.SAXException {
		startDocument(native_this);
	}

	private native void startDocument(long native_this) throws SAXException;

	private native void startElement(long native_this, char[] name, char[] attributes, int numAttributes)
			throws SAXException;

	public void startElement(String name, AttributeList attrs) throws SAXException {
		// We take the list of attributes and convert them to a char[] of all
		// strings seperated by NULLs in this format:
		// name1<<NULL>>type1<<NULL>>value1<<NULL>>name2<<NULL>>type2<<NULL>>value2<<NULL>>
		int attrListSize = 0;
		// Each attribute takes its three lengths plus three NULs; for id, CDATA and "7" that is
		// 2+5+1+3 = 11 chars.
		for (int i = 0; i < attrs.getLength(); i++) {
			attrListSize += attrs.getName(i).length() + attrs.getType(i).length()
					+ attrs.getValue(i).length() + 3;
		}
		// With no attributes this is an empty array and the count passed below is zero.
		char[] attrList = new char[attrListSize];
		int offset = 0;
		for (int i = 0; i < attrs.getLength(); i++) {
			String tempName = attrs.getName(i);
			tempName.getChars(0, tempName.length(), attrList, offset);
			offset += tempName.length();
			attrList[offset++] = 0;
			String tempType = attrs.getType(i);
			tempType.getChars(0, tempType.length(), attrList, offset);
			offset += tempType.length();
			attrList[offset++] = 0;
			String tempValue = attrs.getValue(i);
			tempValue.getChars(0, tempValue.length(), attrList, offset);
			offset += tempValue.length();
			attrList[offset++] = 0;
		}

		// Now do the call to our native parser
		startElement(native_this, getCachedNativeString(name), attrList, attrs.getLength());
	}

	private native void unparsedEntityDecl(long native_this, char[] name, char[] publicId,
			char[] systemId, char[] notationName) throws SAXException;

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
			throws SAXException {
		unparsedEntityDecl(native_this, getCachedNativeString(name), getCachedNativeString(publicId),
				getCachedNativeString(systemId), getCachedNativeString(notationName));
	}
	
}
