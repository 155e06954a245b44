package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.sun.java.util.collections.Arrays;

import java.io.IOException;

import novell.jclient.JCOctetstringValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Octet string value. toXML writes base64 text unless setInterpretAsXml(true) was called, in which
 * case the bytes go to DSEUtil.asXML.
 */
public final class DSEOctetString extends JCOctetstringValue implements DSEAttributeValueXml
{
/**
 * Defaults to false, so values are written as base64 unless a caller opts in.
 */
protected boolean interpretAsXml = false;
private static final String PRIVATE_KEY = "Private Key";
private static final String CA_PRIVATE_KEY = "CA Private Key";
/**
 * Constructs a DSEOctetString from an event stream
 * @param stream the stream from which the object is to be constructed
 */
protected DSEOctetString(DSEEventInputStream stream, String attrName)
	throws VRDException
{
	super();
	attributeName = attrName;
	syntax = 9;
	
	try {
		// Layout is a skipped word, the byte length, another skipped word, the bytes, then padding
		// to a 32-bit boundary.
		stream.readInt();
		int length = stream.readInt();
		byte[] octets = new byte[length];
			
		stream.readInt();
		stream.read(octets, 0, length);
		stream.align32();
		
		// Private keys need their bytes flipped when the byte order is not lo/hi
		if (Driver.byteOrderLoHi == false && 
		   (attributeName.equalsIgnoreCase(PRIVATE_KEY) ||
		    attributeName.equalsIgnoreCase(CA_PRIVATE_KEY))) {
			// Example: bytes 01 02 03 04 05 06 07 08 become 04 03 02 01 08 07 06 05, and bytes
			// past the eighth stay as read. The value must hold at least 8 bytes, or an
			// ArrayIndexOutOfBoundsException escapes, since only IOException is caught.
			swapByteOrder(octets);
		}	
		setOctets(octets);
	} catch (IOException exception) {
		throw new VRDException(exception);
	}
}

/**
 * Constructs a DSEOctetString from an attributeName
 * @param attrName a String representing the attribute name
 */
protected DSEOctetString(String attrName)
{
	super();
	attributeName = attrName;
	syntax = 9;
}

/**
 * Constructs a DSEOctetString 
 * @param os The DSEOctetString
 */
public DSEOctetString(JCOctetstringValue os)
{
	super(os.attributeName, os.operation, os.flags, os.timestamp, os.getOctets());
}

/**
 * JCValue.decrypt, decrypts the value
 * @param key Key to use for decrypting
 * @exception VRDException if decryption (or base64) fails
 */
public void decrypt(byte[] key) throws VRDException
{
	setOctets(DSEUtil.decrypt(getOctets(), key));
}

/**
 * JCValue.encrypt, encrypts the value
 * @param key Key to use for encrypting
 * @exception VRDException if encryption (or base64) fails
 */
public void encrypt(byte[] key) throws VRDException
{
	setOctets(DSEUtil.encrypt(getOctets(), key));
}

/**
 * JCValue.equals(Element e), compares the value to and XML element
 * @param e the XML element to compare
 * @return true the value is equal to the element
 */
public boolean equals(Element e)
{
	try {
		// Arrays.equals compares contents and treats two nulls as equal. An element that fails
		// validation gives false.
		return Arrays.equals(getOctets(), DSEUtil.validateOctet(e));
	} catch (VRDException exception) {
		return false;
	}
}

/**
 * Reverses the byte order of each of the first two 32-bit words
 * of the octet-string.
 */
private void swapByteOrder(byte[] octets) {
	// swap the first 32-bit word
	byte temp = octets[0];   octets[0] = octets[3];   octets[3] = temp;
	temp      = octets[1];   octets[1] = octets[2];   octets[2] = temp;	
	// swap the second 32-bit word
	temp      = octets[4];   octets[4] = octets[7];   octets[7] = temp;
	temp      = octets[5];   octets[5] = octets[6];   octets[6] = temp;
}

/**
 * JCValue.fillFromXML, constructs the value from XML
 * @param e the XML element to be constructed
 * @exception VRDException if the construction error occurs
 */
public void fromXML(Element e) throws DOMException, VRDException
{
	setOctets(DSEUtil.validateOctet(e));
}

/**
 * JCValue.hashCode, produces a hashcode for this object
 * based on its content
 * @return the hashcode
 */
public int hashCode()
{
	int hash = 0;
	byte[] b = getOctets();
	if (b != null) {
		// Null octets hash to 0.
		hash += DSEUtil.hashCode(b);
	}
	return hash;
}

/* (non-Javadoc)
 * @see com.novell.nds.dirxml.engine.event.DSEAttributeValueXml#setInterpretAsXml(boolean)
 */
public void setInterpretAsXml(boolean interpretAsXml) {
	this.interpretAsXml = interpretAsXml;
}

/**
 * JCValue.toXML, constructs the XML representation of the value
 * @param e the XML element to contain the value to be placed
 */
public void toXML(Element e) throws DOMException
{
	if (this.interpretAsXml) { // we've been instructed to interpret this as XML
		DSEUtil.asXML(this.getOctets(), e, this.attributeName);
	} else { // not special
		String str = new String(Base64OutputStream.encode(getOctets())); 
		DSEUtil.createValueElement(e, "octet", str);
	}
}
}
