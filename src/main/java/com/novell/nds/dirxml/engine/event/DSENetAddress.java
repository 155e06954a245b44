package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCNetaddressValue;
import novell.jclient.JCNetworkAddress;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This is the subclass of JCNetaddressValue which implements
 * <code>DSEAttributeValue</code>.
 * This class adds implementations of decrypt, encrypt, equals, fromXML,
 * hashCode, and toXML.
 */
public final class DSENetAddress extends JCNetaddressValue implements DSEAttributeValue {
	/**
	 * The order of these names is fixed: toXML writes type then address, and equals and fromXML
	 * read them through attrs[0] and attrs[1].
	 */
	private static final String [] strAllowed = 
	{
	 "netAddrType",	  /* 0 - int    */ 
	 "netAddr",		  /* 1 - Base64 */
	};
   /**
    * Create a <code>DSENetAddress</code> object.
    * @param in the <code>DSEEventInputStream</code> to read data from,
    * internal to XDS.
    * @param attrName the attribute name this value refers to
    * @exception com.novell.nds.dirxml.engine.VRDException
    */    
    protected DSENetAddress(DSEEventInputStream in, String attrName) throws VRDException {
		attributeName = attrName;
		syntax = 12;

		try {    		
      		// The stream holds a length word, the address type, the byte count, one unused word,
      		// the address bytes, then padding.
      		in.readInt();	/* length */
			int type = in.readInt();
			int bufLen = in.readInt();
			in.readInt();
			// bufLen comes straight from the stream. A negative value throws
			// NegativeArraySizeException, which the IOException catch does not wrap.
			byte [] data = new byte[bufLen];
			in.read(data,0,bufLen);
			// Aligns after the raw bytes. For example, 6 address bytes starting on a boundary need
			// 2 bytes of padding.
			in.align32();
			setAddress(new JCNetworkAddress(type,data));		
		} catch (IOException e) {
			throw new VRDException(e);
		}
		return;
	}
  /**
   * Create an empty <code>DSENetAddress</code> object with an attribute
   * name of <B><I>attrName</I></B>.
   * For use by XDS only.
   * @param attrName the attribute name value of this object.
   */            
	protected DSENetAddress(String attrName) {
		super();
		attributeName = attrName;
		syntax = 12;
	}
  /**
   * Create an <code>DSENetAddress</code> object from a 
   * <code>JCNetaddressValue</code>.
   * For use by XDS only.
   * @param value the <code>JCNetaddressValue</code>.
   */              
	public DSENetAddress(JCNetaddressValue value) {
		super(value.attributeName,
		      value.operation,
		      value.flags,
		      value.timestamp,
		      value.getAddress());
	}
  /**
   * Decrypt this object's data using the key passed in.
   * @param key the key to use in the decryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */              
	public void decrypt(byte [] key)  throws VRDException{
		JCNetworkAddress na = getAddress();
		// Only the address bytes are transformed. The type is copied into the new JCNetworkAddress
		// unchanged.
		byte [] plaintext = DSEUtil.decrypt(na.getAddress(),key);
		setAddress(new JCNetworkAddress(na.getType(),plaintext));
		return;
	}
  /**
   * Encrypt this object's data using the key passed in.
   * @param key the key to use in the encryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */              
	public void encrypt(byte [] key) throws VRDException {
		JCNetworkAddress na = getAddress();
		byte [] ciphertext = DSEUtil.encrypt(na.getAddress(),key);
		setAddress(new JCNetworkAddress(na.getType(),ciphertext));
		return;
	}
  /**
   * Compares this value to an XML aggregate value element.
   * @param element the element to compare this object to.
   * @return true if the object is equal to this object.
   */              
	public boolean equals(Element element) {
		JCNetworkAddress netAddr = getAddress();
		try {
			String []	values		= new String[2];
			int [] 		attrs		= new int[2];

			DSEUtil.validate2(element, strAllowed, attrs, values);
			// The address is compared in Base64 form, so the element text must match the encoder
			// output exactly. A null address makes this throw, and the catch below turns that into
			// false.
			if (Integer.valueOf(values[attrs[0]]).intValue() == netAddr.getType()) {
				if (values[attrs[1]].equals(
				    new String(Base64OutputStream.encode(netAddr.getAddress())))) {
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
   * @exception org.w3c.dom.DOMException
   * @exception com.novell.nds.dirxml.engine.VRDException
   */
	public void fromXML(Element element) throws  DOMException, VRDException {
		try {
			String [] values = new String[2];
			int [] attrs = new int[2];

			// There is no plain-string fallback here, so a VRDException from validation reaches
			// the caller as it is.
			DSEUtil.validate2(element, strAllowed, attrs, values);			
			try {
				// Both parts are parsed before setAddress, so a bad type or bad Base64 leaves the
				// current address unchanged.
				setAddress(
				   new JCNetworkAddress(Integer.valueOf(values[attrs[0]]).intValue(),
						    Base64InputStream.decode(values[attrs[1]])));
			} catch (IOException e) {
				throw new VRDException(e);
			}
		} catch (NumberFormatException e) {
			throw new VRDException(e);
		}
		return;
	}
  /**
   * Overrides: <code>hashCode</code> in class <code>JCNetaddressValue</code>
   * @return a hash code value for this object. 
   */  
    public int hashCode() {
		int hash = 0;
		JCNetworkAddress netAddr = getAddress();
		// A null address adds nothing, and a null byte array still lets the type count.
		if (netAddr != null) {
			byte [] address = netAddr.getAddress();
			if (address != null) {
				hash += DSEUtil.hashCode(address); 
			}
			hash += netAddr.getType();
		}
		return hash;
	}
  /**
   * Appends this value as an aggregate value element.
   * @param element the Element to append to.
   * @exception org.w3c.dom.DOMException
   */              
	public void toXML(Element element) throws DOMException {
		JCNetworkAddress netAddr = getAddress();

		// Unlike hashCode, this needs a non-null address. A null one fails with
		// NullPointerException.
		DSEUtil.createAggregateValueElement(element, strAllowed, 
						    new String[] {
							    Integer.toString(netAddr.getType()),
							    new String(Base64OutputStream.encode(
							       netAddr.getAddress()))  
			 				 });
		return;

	}

}
