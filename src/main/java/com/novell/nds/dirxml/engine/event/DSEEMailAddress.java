package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCEmailValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This is the subclass of JCEmailValue which implements
 * <code>DSEAttributeValue</code>.
 * This class adds implementations of decrypt, encrypt, equals, fromXML,
 * hashCode, and toXML.
 */
public final class DSEEMailAddress extends JCEmailValue implements DSEAttributeValue {
	/**
	 * The order of these names is fixed: toXML writes the values in this order, and equals and
	 * fromXML read the type through attrs[0] and the address through attrs[1].
	 */
	private static final String [] strAllowed = 
	{
	 "eMailType", /* 0 - int */ 
	 "eMailAddr", /* 1 - String */
	};
   /**
    * Create a <code>DSEEMailAddress</code> object.
    * @param in the <code>DSEEventInputStream</code> to read data from,
    * internal to XDS.
    * @param attrName the attribute name this value refers to
    * @exception com.novell.nds.dirxml.engine.VRDException
    */    
    protected DSEEMailAddress(DSEEventInputStream in, String attrName) throws VRDException {
		// The stream holds a length word, the type, another length word, then the address. The
		// length words are read only to step past them.
		attributeName = attrName;
		syntax = 14;
		try {
			in.readInt();	/* length */
			setType(in.readInt());
			in.readInt();	/* length */
			setAddress(in.readChars());
			// Leaves the stream on a four byte boundary after the variable length address, for
			// example moving from offset 18 to 20.
			in.align32();			
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}
  /**
   * Create an empty <code>DSEEMailAddress</code> object with an attribute
   * name of <B><I>attrName</I></B>.
   * For use by XDS only.
   * @param attrName the attribute name value of this object.
   */      
	protected DSEEMailAddress(String attrName) {
		super();
		attributeName = attrName;
		syntax = 14;
	}
  /**
   * Create an <code>DSEEMailAddress</code> object from a 
   * <code>JCEmailValue</code>.
   * For use by XDS only.
   * @param value the <code>JCEmailValue</code>.
   */      
	public DSEEMailAddress(JCEmailValue value) {
		super(value.attributeName,
		      value.operation,
		      value.flags,
		      value.timestamp,
		      value.getAddress(),
		      value.getType());
	}
  /**
   * Decrypt this object's data using the key passed in.
   * @param key the key to use in the decryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */      
	public void decrypt(byte [] key) throws VRDException {
		setAddress(DSEUtil.decrypt(getAddress(), key));
		return;
	}
  /**
   * Encrypt this object's data using the key passed in.
   * @param key the key to use in the encryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */      
	public void encrypt(byte [] key) throws VRDException {
		setAddress(DSEUtil.encrypt(getAddress(), key));
		return;
	}
  /**
   * Compares this value to an XML value element.
   * A plain string element matches only an address of type 3.
   * @param element the element to compare this object to.
   * @return true if the object is equal to this object.
   */      
	public boolean equals(Element element) {
		try {
			String []	values		= new String[2];
			int [] 		attrs		= new int[2];
			try {
			DSEUtil.validate2(element, strAllowed, attrs, values);
			} catch (VRDException e) {
				// A plain string element carries no type, so it can match only an address of type
				// 3. That is the type fromXML gives such elements.
				if (getType() == 3) {
					if (getAddress().equals(DSEUtil.validateString(element))) {
						return true;
					}
				}
				return false;
			}

			if (Integer.valueOf(values[attrs[0]]).intValue() == getType()) {
				if (values[attrs[1]].equals(getAddress())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
  /**
   * Sets this value from an XML value element.
   * A plain string element is taken as an address of type 3.
   * @param element the element to parse.
   * @exception  org.w3c.dom.DOMException
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */
	public void fromXML(Element element) throws  DOMException, VRDException {
		try {
			String [] values = new String[2];
			int [] attrs = new int[2];
			try {
				DSEUtil.validate2(element, strAllowed, attrs, values);
				// A non-numeric type throws NumberFormatException before either field is set. The
				// outer catch wraps it.
				setType(Integer.valueOf(values[attrs[0]]).intValue());
				setAddress(values[attrs[1]]);

			} catch (VRDException e) {
				// Falls back to reading the element as a plain string. If that also fails, the
				// original aggregate error is rethrown, not the string error.
				try {
					setAddress(DSEUtil.validateString(element));
					// The type is set only after the string has parsed, so a failed fallback
					// leaves both fields unchanged.
					setType(3);
				} catch (VRDException e2) {
					throw e;
				}
			}
		} catch (NumberFormatException e) {
			throw new VRDException(e);
		}
		return;

	}
  /**
   * Overrides: <code>hashCode</code> in class <code>JCEmailValue</code>
   * @return a hash code value for this object. 
   */      
    public int hashCode() {
		int hash = 0;
		String emailAddr = getAddress();
		if (emailAddr != null) {
			// Upper-casing makes addresses that differ only in letter case produce the same hash.
			// A null address adds nothing.
			hash += emailAddr.toUpperCase().hashCode();
		}
		hash += getType();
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
							    Integer.toString(getType()),
							    getAddress() 
			 				 });
		return;
	}

}
