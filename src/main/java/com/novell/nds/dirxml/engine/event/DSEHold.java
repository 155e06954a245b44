package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCHoldValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This is the subclass of JCHoldValue which implements
 * <code>DSEAttributeValue</code>.
 * This class adds implementations of decrypt, encrypt, equals, fromXML,
 * hashCode, and toXML.
 */
public final class DSEHold extends JCHoldValue implements DSEAttributeValue {
	/**
	 * The order of these names is fixed: toXML writes DN then amount, and equals and fromXML read
	 * them through attrs[0] and attrs[1].
	 */
	private static final String [] strAllowed = 
	{
	 "holdEntryDn",	 /* 0 - String */ 
	 "holdAmount",	 /* 1 - int    */
	};
   /**
    * Create a <code>DSEHold</code> object.
    * @param in the <code>DSEEventInputStream</code> to read data from,
    * internal to XDS.
    * @param attrName the attribute name this value refers to
    * @exception com.novell.nds.dirxml.engine.VRDException
    */        
    protected DSEHold(DSEEventInputStream in, String attrName) throws VRDException {
		// The stream holds a length word, the amount, another length word, then the entry DN,
		// followed by padding to a four byte boundary.
		attributeName = attrName;
		syntax = 26;
		try {
			in.readInt();	/* length */			
			setAmount(in.readInt());
			in.readInt();	/* length */
			setEntryDN(in.readChars());
			in.align32();
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}
  /**
   * Create an empty <code>DSEHold</code> object with an attribute
   * name of <B><I>attrName</I></B>.
   * For use by XDS only.
   * @param attrName the attribute name value of this object.
   */        
	protected DSEHold(String attrName) {
		super();
		attributeName = attrName;
		syntax = 26;
	}
  /**
   * Create an <code>DSEHold</code> object from a 
   * <code>JCHoldValue</code>.
   * @param value the <code>JCHoldValue</code>.
   */      
	public DSEHold(JCHoldValue value) {
		super(value.attributeName,
		      value.operation,
		      value.flags,
		      value.timestamp,
		      value.getAmount(),
		      value.getEntryDN());
	}
  /**
   * Decrypt this object's data using the key passed in.
   * @param key the key to use in the decryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */      
	public void decrypt(byte [] key) throws VRDException {
		setEntryDN(DSEUtil.decrypt(getEntryDN(), key));
		return;
	}
  /**
   * Encrypt this object's data using the key passed in.
   * @param key the key to use in the encryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */      
	public void encrypt(byte [] key) throws VRDException {
		setEntryDN(DSEUtil.encrypt(getEntryDN(), key));
		return;
	}
  /**
   * Compares this value to an XML aggregate value element.
   * @param element the element to compare this object to.
   * @return true if the object is equal to this object.
   */       
	public boolean equals(Element element) {
		try {
			String []	values		= new String[2];
			int [] 		attrs		= new int[2];
			// Only the aggregate form is accepted. Any validation or number failure returns false
			// rather than throwing.
			DSEUtil.validate2(element, strAllowed, attrs, values);
	
			if (values[attrs[0]].equals(getEntryDN())) {
				if (Integer.valueOf(values[attrs[1]]).intValue() == getAmount()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
  /**
   * Sets this value from an XML aggregate value element.
   * @param element the element to parse.
   * @exception  org.w3c.dom.DOMException
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */
	public void fromXML(Element element) throws  DOMException, VRDException {
		try {
			String [] values = new String[2];
			int [] attrs = new int[2];
			// There is no plain-string fallback here, so a VRDException from validation reaches
			// the caller as it is.
			DSEUtil.validate2(element, strAllowed, attrs, values);
			setEntryDN(values[attrs[0]]);
			// The DN is set before the amount is parsed, so a non-numeric amount leaves the new DN
			// in place while the old amount stays.
			setAmount(Integer.valueOf(values[attrs[1]]).intValue());
		} catch (NumberFormatException e) {
			throw new VRDException(e);
		}
		return;

	}
  /**
   * Overrides: <code>hashCode</code> in class <code>JCHoldValue</code>
   * @return a hash code value for this object. 
   */    
	public int hashCode() {
		int hash = 0;
		String holdEntryDn = getEntryDN();
		if (holdEntryDn != null) {
			// Upper-casing makes DNs that differ only in letter case hash alike. A null DN adds
			// only the amount.
			hash += getEntryDN().toUpperCase().hashCode(); 
		}
		hash += getAmount();
		return hash;
	}
  /**
   * Appends this value as an aggregate value element.
   * @param element the Element to append to.
   * @exception org.w3c.dom.DOMException
   */              
	public void toXML(Element element) throws DOMException {
		DSEUtil.createAggregateValueElement(element, strAllowed, 
						    new String[] {
							    getEntryDN(),
							    Integer.toString(getAmount())
			 				 });
		return;
	}

}
