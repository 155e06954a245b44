/*
 * Bridges a native XML source to the SAX 1 `Parser` interface. `parse(String)` passes the native
 * pointer to the native `parse` method, but only once a document handler is set. The private event
 * methods forward each event to the registered `DocumentHandler` or `DTDHandler`. DTD events are
 * dropped when no DTD handler is set, and comments reach only handlers that implement
 * `DocumentCommentHandler`. The entity resolver, error handler and locale are accepted and
 * ignored.
 */
package com.novell.nds.dirxml.engine;

import com.novell.xml.sax.DocumentCommentHandler;

import java.io.IOException;
import java.util.Locale;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * This class is used by the native classes to fire SAX events to java.
 */
public
class NativeToJavaSAX implements Parser {
  
  /**
   * One list is shared by every `startElement` call; it is emptied after each element so
   * attributes never carry over to the next one.
   */
  AttributeListImpl attList = new AttributeListImpl();
  private DocumentHandler documentHandler;
  private DTDHandler dtdHandler;
  /**
   * Pointer to the native counterpart, fixed at construction and handed to the native `parse`.
   */
  private final long nativeSide;
  
  /**
   * Native pointer to native counterpart
   */
  public NativeToJavaSAX(long papi) {
    nativeSide = papi;
  }
  
  /* SAX handler firing methods called from native code */
  
  private void characters (char[] chars, int offset, int len) throws SAXException
  { documentHandler.characters(chars, offset, len); }
  
  private void comment(String text) throws SAXException {
    // Handlers without comment support skip comments without any error.
    if (documentHandler instanceof DocumentCommentHandler)
      ((DocumentCommentHandler)documentHandler).comment(text);
  }
  
  private void endDocument () throws SAXException
  { documentHandler.endDocument(); }
  
  private void endElement (String name) throws SAXException
  { documentHandler.endElement(name); }
  
  // The xrd passes strings with embedded null termination, so we must
  // use this function to step through looking for those null terminators
  private int findNativeStringEnd(char[]chars, int start) {
    // Returns the index of the first NUL at or after `start`, or `chars.length` if there is none,
    // so a final string needs no terminator; for "id\0CDATA" with start 0 it returns 2.
    int length;
    for (length=start; length < chars.length; length++) {
      if (chars[length] == (char)0)
        return length;
    }
    return length;
  }
  
  private void ignorableWhitespace (char[] chars, int offset, int len) throws SAXException
  { documentHandler.ignorableWhitespace(chars, offset, len); }
  
  private void notationDecl (String name, String publicId, String systemId) throws SAXException {
    // Unlike the document events, DTD events tolerate a missing handler and are simply dropped.
    if (dtdHandler != null ) {
      dtdHandler.notationDecl(name, publicId, systemId);
    }
  }
  
  private native void parse(long papi) throws SAXException;
  
  public void parse (String systemId) throws SAXException, IOException { 
    // With no document handler set, nothing is parsed and no events fire; the other private
    // forwards rely on this check.
    if (documentHandler != null)
      parse(nativeSide);
  }
  
  public void parse (InputSource source) throws SAXException, IOException {
    // The input source is ignored because the document comes from the native side.
    this.parse((String)null);
  }
  
  private void processingInstruction (String target, String data) throws SAXException
  { documentHandler.processingInstruction(target, data); }
  
  public void setDTDHandler (DTDHandler handler) {
    dtdHandler = handler;
  }
  
  public void setDocumentHandler (DocumentHandler handler) {
    documentHandler = handler;
  }
  
  public void setEntityResolver (EntityResolver resolver) {/* Not used for XDS */}
  
  public void setErrorHandler (ErrorHandler handler) {/* Not used for XDS */}
  
  public void setLocale(Locale locale) throws SAXException {/* Not used for XDS */}
  
  private void startDocument () throws SAXException
  { documentHandler.startDocument(); }
  
  private void startElement (String name, char[] attrData, int numStrings) throws SAXException
  {
    // The try/finally clears the shared attribute list even when the handler throws.
    try {
      int nameEnd, typeEnd, valueEnd;
      int index = 0;
      // `numStrings` counts attributes, each made of three NUL-terminated strings: name, type and
      // value. For "id\0CDATA\0x1\0" with count 1 the name ends at 2 and yields "id", the type
      // spans 3 to 8 and yields "CDATA", and the value spans 9 to 11 and yields "x1".
      for (int i = 0; i < numStrings; i++) {
        
        nameEnd = findNativeStringEnd(attrData, index);
        String attrName = new String(attrData, index, nameEnd-index);
        index = nameEnd+1;
        typeEnd = findNativeStringEnd(attrData, index);
        String attrType = new String(attrData, index, typeEnd-index);
        index = typeEnd+1;
        valueEnd = findNativeStringEnd(attrData, index);
        String attrValue = new String(attrData, index, valueEnd-index);
        index = valueEnd+1;
        
        attList.addAttribute(attrName, attrType, attrValue);
      }
      
      documentHandler.startElement(name, attList);
    }
    
    finally {
      attList.clear();
    }
  }
  
  private void unparsedEntityDecl (String name, String publicId, String systemId,
      String notationName) throws SAXException {
    if (dtdHandler != null ) {
      dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }
}
