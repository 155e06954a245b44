package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCIntegerValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This is the subclass of JCIntegerValue which implements
 * <code>DSEAttributeValue</code>.
 * This class adds implementations of decrypt, encrypt, equals, fromXML,
 * hashCode, and toXML.
 */
public final class DSEInteger extends JCIntegerValue implements DSEAttributeValue {
  /**
   * Create an <code>DSEInteger</code> object.
   * @param in the <code>DSEEventInputStream</code> to read data from.
   * @param attrName the attribute name this value refers to.
   * @exception com.novell.nds.dirxml.engine.VRDException
   */    
  protected DSEInteger(DSEEventInputStream in, String attrName) throws VRDException {
		// The stream holds a length word, then the value. No align32 follows, because two four
		// byte words keep an aligned position aligned.
		attributeName = attrName;
		syntax = 8;
		try {
			in.readInt();	/* length */	
			setInteger(in.readInt());
		} catch (IOException e) {
			throw new VRDException(e);
		}
		return;
	}
  /**
   * Create an empty <code>DSEInteger</code> object with an attribute
   * name of <B><I>attrName</I></B>.
   * @param attrName the attribute name value of this object.
   */    
	protected DSEInteger(String attrName) {
		super();
		
		attributeName = attrName;
		syntax = 8;
	}
  /**
   * Create an <code>DSEInteger</code> object from a 
   * <code>JCIntegerValue</code>.
   * @param value the <code>JCIntegerValue</code>.
   */    
	public DSEInteger(JCIntegerValue value) {
		super(value.attributeName,
		      value.operation,
		      value.flags,
		      value.timestamp,
		      value.getInteger());
	}
  /**
   * No effect on this object. Decryption not needed.
   * @param key the key to use in the decryption algorithm.
   */        
	public void decrypt(byte [] key) throws VRDException {
		// Integers are never encrypted, so both key methods leave the value untouched, whatever
		// the key.
		return;         /* no decryption */
	}
  /**
   * No effect on this object. Encryption not needed.
   * @param key the key to use in the encryption algorithm.
   */            
	public void encrypt(byte [] key) throws VRDException {		
		return;			/* no encryption */
	}
  /**
   * Compares this value to an XML value element.
   * @param element the element to compare to.
   * @return true if the object is equal to this object.
   */     
	public boolean equals(Element element) {
		try {			
			// An element that is not a valid number counts as not equal rather than raising an
			// error.
			if (DSEUtil.validateNumber(element) != getInteger()) {
				return false;
			}
			return true;
		} catch (VRDException e) {
			return false;
		}

	}
  /**
   * Sets this value from an XML value element.
   * @param element the element to parse.
   * @exception  org.w3c.dom.DOMException
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */    
	public void fromXML(Element element) throws  DOMException, VRDException {
		// If validation throws, the exception reaches the caller and the current value is kept.
		setInteger(DSEUtil.validateNumber(element));
		return;
	}
  /**
   * Overrides: <code>hashCode</code> in class <code>JCIntegerValue</code>
   * @return a hash code value for this object. 
   */      
	public int hashCode() {
		int hash = 0;
		// The hash depends only on the value, so equal values always hash alike.
		hash += getInteger();
		return hash;
	}
  /**
   * Appends this value as an "int" value element.
   * @param element the Element to append to.
   * @exception org.w3c.dom.DOMException
   */           
	public void toXML(Element element) throws DOMException {		
		// Written as an "int" element, which fromXML reads back through validateNumber.
		DSEUtil.createValueElement(element,"int",Long.toString(getInteger()));
		return;
	}

}
