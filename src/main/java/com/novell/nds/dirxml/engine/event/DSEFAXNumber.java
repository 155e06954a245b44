package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCFaxnumberValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This is the subclass of JCFaxnumberValue which implements
 * <code>DSEAttributeValue</code>.
 * This class adds implementations of decrypt, encrypt, equals, fromXML,
 * hashCode, and toXML.
 */
public final class DSEFAXNumber extends JCFaxnumberValue implements DSEAttributeValue {
	/**
	 * The order of these names is fixed: toXML writes the values in this order, and equals and
	 * fromXML read number, bit count and parameters through attrs[0], attrs[1] and attrs[2].
	 */
	private static final String [] strAllowed = 
	{
	 "faxNumber",	  /* 0 - String */ 
	 "faxBitCount",   /* 1 - int    */
	 "faxParameters"  /* 2 - Base64 */
	};	 
  /**
   * Create a <code>DSEFAXNumber</code> object.
   * @param in the <code>DSEEventInputStream</code> to read data from. Internal
   * to XDS.
   * @param attrName the attribute name this value refers to.
   * @exception com.novell.nds.dirxml.engine.VRDException
   */  
  protected DSEFAXNumber(DSEEventInputStream in, String attrName) throws VRDException {
		// The stream holds a length word, the bit count, another length word, one unused word, the
		// number, padding, the parameter bytes, then padding again.
		attributeName = attrName;
		syntax = 11;
		try {
			in.readInt();	/* length */
			setBitCount(in.readInt());
			in.readInt();	/* length */
			in.readInt();	/* skipped */
			setTelephoneNumber(in.readChars());
			// Aligns after the variable length number so the parameter bytes start on a four byte
			// boundary.
			in.align32();
			/* bit count rounded up to whole bytes */
			byte [] b = new byte[(getBitCount()/8)+((getBitCount()%8)!=0?1:0)];
			// The bit count must already be set, because the array size is derived from it. A
			// count of 12 gives 2 bytes, 16 gives 2, and 0 gives an empty array.
			in.read(b,0,b.length);
			setBitString(b);
			// Aligns again after the parameter bytes, whose length need not be a multiple of four.
			in.align32();
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}
  /**
   * Create an empty <code>DSEFAXNumber</code> object with an attribute
   * name of <B><I>attrName</I></B>.
   * @param attrName the attribute name value of this object.
   */      
	protected DSEFAXNumber(String attrName) {
		super();
		attributeName = attrName;
		syntax = 11;
	}
  /**
   * Create an <code>DSEFAXNumber</code> object from a 
   * <code>JCFaxnumberValue</code>.
   * @param value the <code>JCFaxnumberValue</code>.
   */        
	public DSEFAXNumber(JCFaxnumberValue value) {
		super(value.attributeName,
		      value.operation,
		      value.flags,
		      value.timestamp,
		      value.getTelephoneNumber(),
		      value.getBitCount(),
		      value.getBitString());
	}
  /**
   * Decrypt this object's data using the key passed in.
   * @param key the key to use in the decryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */      
	public void decrypt(byte [] key) throws VRDException {
		setTelephoneNumber(DSEUtil.decrypt(getTelephoneNumber(), key));
		return;
	}
  /**
   * Encrypt this object's data using the key passed in.
   * @param key the key to use in the encryption algorithm.
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */      
	public void encrypt(byte [] key) throws VRDException {
		setTelephoneNumber(DSEUtil.encrypt(getTelephoneNumber(), key));
		return;
	}
  /**
   * Compares this value to an XML value element.
   * A plain string element matches only a value with a bit count of 0.
   * @param element the element to compare this object to.
   * @return true if the object is equal to this object.
   */        
	public boolean equals(Element element) {
		try {
			String []	values		= new String[3];
			int [] 		attrs		= new int[3];
			try {
			DSEUtil.validate3(element, strAllowed, attrs, values);
			} catch (VRDException e) {
				// A plain string matches without regard to case, and only when there are no
				// parameter bits. fromXML gives a plain string a bit count of 0.
				if (DSEUtil.validateString(element).equalsIgnoreCase(getTelephoneNumber())) {
					if (getBitCount() == 0) {
						return true;
					}
				}
				return false;
			}

			if (values[attrs[0]].equals(getTelephoneNumber())) {
				if (Integer.valueOf(values[attrs[1]]).intValue() == getBitCount()) {
					// The parameters are compared in Base64 form, so the element text must match
					// the encoder output exactly.
					if (values[attrs[2]].equals(
					    new String(Base64OutputStream.encode(getBitString())))) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
  /**
   * Sets this value from an XML value element.
   * A plain string element is taken as a number with no parameters.
   * @param element the element to parse.
   * @exception  org.w3c.dom.DOMException
   * @exception com.novell.nds.dirxml.engine.VRDException 
   */
	public void fromXML(Element element) throws  DOMException, VRDException {
		try {
			String [] values = new String[3];
			int [] attrs = new int[3];
			try {
				DSEUtil.validate3(element, strAllowed, attrs, values);
				setTelephoneNumber(values[attrs[0]]);
				// The fields are set one at a time. A bad bit count or bad Base64 after this point
				// leaves the number already changed.
				setBitCount(Integer.valueOf(values[attrs[1]]).intValue());
				setBitString(Base64InputStream.decode(values[attrs[2]]));
				
			} catch (VRDException e) {
				// Falls back to a plain string: the number only, a bit count of 0 and an empty bit
				// string. If that fails, the original aggregate error is rethrown.
				try {
					setTelephoneNumber(DSEUtil.validateString(element));
					setBitCount(0);
					setBitString(new byte[0]);
				} catch (VRDException e2) {
					throw e;
				}
			}
		} catch (Exception e) {
			// Any failure is wrapped here, including a non-numeric bit count or bad Base64. A
			// VRDException from the fallback is wrapped a second time.
			throw new VRDException(e);
		}
		return;
	}
  /**
   * Overrides: <code>hashCode</code> in class <code>JCFaxnumberValue</code>
   * @return a hash code value for this object. 
   */      
	public int hashCode() {
		int hash = 0;
		String telephoneNumber = getTelephoneNumber();
		// A null number or null bit string adds nothing to the hash.
		if (telephoneNumber != null) {
			hash += telephoneNumber.hashCode();
		}
		byte [] bitString = getBitString();
		if (bitString != null) {
			hash += DSEUtil.hashCode(bitString);
		}
		hash += getBitCount();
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
							    getTelephoneNumber(),
							    Integer.toString(getBitCount()),
							    new String(Base64OutputStream.encode(
								    getBitString())) 
			 				 });
		return;
	}

}
