package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCIntervalValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This is the subclass of JCIntervalValue which implements
 * <code>DSEAttributeValue</code>.
 * This class adds implementations of decrypt, encrypt, equals, fromXML,
 * hashCode, and toXML.
 */
public final class DSEInterval extends JCIntervalValue implements DSEAttributeValue {
  /**  
   * Create a <code>DSEInterval</code> object.
   * @param in the <code>DSEEventInputStream</code> to read data from,
   * this is internal to XDS.
   * @param attrName the attribute name this value refers to
   * @exception com.novell.nds.dirxml.engine.VRDException
   */  
  protected DSEInterval(DSEEventInputStream in, String attrName) throws VRDException {
		// The stream holds a length word, then the interval. No align32 follows, because two four
		// byte words keep an aligned position aligned.
		attributeName = attrName;
		syntax = 27;
		try {          
			in.readInt();	/* length */	
			setInterval(in.readInt());
		} catch (IOException e) {
			throw new VRDException(e);
		}
		return;
	}
  /**
   * Create an empty <code>DSEInterval</code> object with an attribute
   * name of <B><I>attrName</I></B>.
   * For use by XDS only.
   * @param attrName the attribute name value of this object.
   */        	
	protected DSEInterval(String attrName) {
		super();
		attributeName = attrName;
		syntax = 27;
	}
  /**
   * Create an <code>DSEInterval</code> object from a 
   * <code>JCIntervalValue</code>.
   * For use by XDS only.
   * @param value the <code>JCIntervalValue</code>.
   */        
	public DSEInterval(JCIntervalValue value) {
		super(value.attributeName,
		      value.operation,
		      value.flags,
		      value.timestamp,
		      value.getInterval());
	}
  /**
   * No effect on this object. Decryption not needed.
   * @param key the key to use in the decryption algorithm.
   */        
  	public void decrypt(byte [] key) throws VRDException {
		// Intervals are never encrypted, so both key methods leave the value untouched, whatever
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
			if (DSEUtil.validateNumber(element) != getInterval()) {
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
		// If validation throws, the exception reaches the caller and the current interval is kept.
		setInterval(DSEUtil.validateNumber(element));
		return;
	}
  /**
   * Overrides: <code>hashCode</code> in class <code>JCIntervalValue</code>
   * @return a hash code value for this object. 
   */     
	public int hashCode() {
		// The cast keeps only the low 32 bits when the interval is wider than int, so intervals
		// that differ only above those bits hash alike.
		return (int)getInterval();
	}
  /**
   * Appends this value as an "interval" value element.
   * @param element the Element to append to.
   * @exception org.w3c.dom.DOMException
   */            
	public void toXML(Element element) throws DOMException {
	
		// Written as an "interval" element, which fromXML reads back through validateNumber.
		DSEUtil.createValueElement(element,"interval",Long.toString(getInterval()));
		return;		
	}	

}
