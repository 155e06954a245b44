package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCNUstringValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Numeric string value whose text compares case-insensitively; hashCode follows the same rule so
 * that equal values hash alike.
 */
public final class DSENumericString extends JCNUstringValue implements DSEAttributeValue
{
/**
 * Constructs a DSENumericString from an event stream
 * @param stream the stream from which the object is to be constructed
 */
protected DSENumericString(DSEEventInputStream stream, String attrName)
	throws VRDException
{
	super();
	attributeName = attrName;
	syntax = 5;

	try {
		// The length word is read only to advance the stream. The characters follow it, padded to
		// a 32-bit boundary.
		stream.readInt();  // string buffer length
		setString(stream.readChars());
		stream.align32();
	} catch (IOException exception) {
		// Read failures are rethrown wrapped in VRDException, so callers handle a single exception
		// type.
		throw new VRDException(exception);
	}
}

/**
 * Constructs a DSENumericString from an attributeName
 * @param attrName a String representing the attribute name
 */
protected DSENumericString(String attrName)
{
	super();
	attributeName = attrName;
	syntax = 5;
}

/**
 * Constructs a DSENumericString
 * @param string The DSENumericString
 */
public DSENumericString(JCNUstringValue string)
{
	super(string.attributeName, string.operation, string.flags, string.timestamp, string.getString());
}

/**
 * JCValue.decrypted, decrypts the value
 * @param key Key to use for decrypting
 * @exception VRDException if decryption (or base64) fails
 */
public void decrypt(byte[] key) throws VRDException
{
	setString(DSEUtil.decrypt(getString(), key));
}

/**
 * JCValue.encrypted, encrypts the value
 * @param key Key to use for encrypting
 * @exception VRDException if encryption (or base64) fails
 */
public void encrypt(byte[] key) throws VRDException
{
	setString(DSEUtil.encrypt(getString(), key));
}

/**
 * JCValue.equals(Element e), compares the value to and XML element
 * @param e the XML element containing the value to compare
 * @return true the value is equal to the element
 */
public boolean equals(Element e)
{
	try {
		String str = DSEUtil.validateString(e);
		// Case-insensitive, so "abc" matches "ABC". An element that fails validation counts as
		// unequal rather than throwing.
		return str.equalsIgnoreCase(getString());
	} catch (VRDException exception) {
		return false;
	}
}

/**
 * JCValue.fillFromXML, constructs the value from XML
 * @param e the XML element containing the value to be constructed
 * @exception VRDException if the construction error occurs
 */
public void fromXML(Element e) throws DOMException, VRDException
{
	setString(DSEUtil.validateString(e));
}

/**
 * JCValue.hashCode, produces a hashcode for this object
 * based on its content
 * @return the hashcode
 */
public int hashCode()
{
	int hash = 0;
	String str = getString();
	if (str != null) {
		// Uppercased to agree with equalsIgnoreCase in equals; a null string hashes to 0.
		hash += str.toUpperCase().hashCode();
	}
	return hash;
}

/**
 * JCValue.toXML, constructs the XML representation of the value
 * @param e the XML element to contain the value to be placed
 */
public void toXML(Element e) throws DOMException
{
	DSEUtil.createValueElement(e, "string", getString());
}
}
