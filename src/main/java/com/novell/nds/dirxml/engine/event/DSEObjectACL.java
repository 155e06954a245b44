package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCAclValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Object ACL value holding the protected attribute name, the trustee DN and the privilege bits. In
 * XML these are the components protectedName, trustee and privileges.
 */
public final class DSEObjectACL extends JCAclValue implements DSEAttributeValue
{

/**
 * Component names accepted from XML. Fields are fetched through the index array in this order, not
 * by element order.
 */
private static final String[] strAllowed = { "protectedName", "trustee", "privileges" };	

// implementation of the constructor
protected DSEObjectACL(DSEEventInputStream stream, String attrName)
	throws VRDException
{
	super();
	attributeName = attrName;
	syntax = 17;

	try {
		// Reads must follow the stream layout exactly. Privileges sit between the leading word and
		// the syntax and size words, which are read only to skip them.
		stream.readInt();	// - end
		setPrivileges(stream.readInt());	// Privileges
		stream.readInt();			// - syntax
		stream.readInt();			// - size of the protected info
		setAttributeName(stream.readChars());
		// Each string is padded to a 32-bit boundary, so align before reading the next field.
		stream.align32();
		setTrusteeDN(stream.readChars());
		stream.align32();
	} catch (IOException exception) {
		throw new VRDException(exception);
	}
}

/**
 * Constructs a DSEObjectACL from an attributeName
 * @param attrName a String representing the attribute name
 */
protected DSEObjectACL(String attrName)
{
	super();
    attributeName = attrName;
	syntax = 17;
}

/**
 * Constructs a DSEObjectACL
 * @param acl The object ACL value
 */
public DSEObjectACL(JCAclValue acl)
{
	super(acl.attributeName, acl.operation, acl.flags, acl.timestamp, acl.getAttributeName(), acl.getTrusteeDN(), acl.getPrivileges());
}

/**
 * JCValue.decrypt, decrypts the value
 * @param key Key to use for decrypting
 * @exception VRDException if decryption (or base64) fails
 */
public void decrypt(byte[] key) throws VRDException
{
	setAttributeName(DSEUtil.decrypt(getAttributeName(), key));
	setTrusteeDN(DSEUtil.decrypt(getTrusteeDN(), key));
}

/**
 * JCValue.encrypt, encrypts the value
 * @param key Key to use for encrypting
 * @exception VRDException if encryption (or base64) fails
 */
public void encrypt(byte[] key) throws VRDException
{
	setAttributeName(DSEUtil.encrypt(getAttributeName(), key));
	setTrusteeDN(DSEUtil.encrypt(getTrusteeDN(), key));
}

/**
 * JCValue.equals(Element e), compares the value to and XML element
 * @param e the XML element to compare
 * @return true the value is equal to the element
 */
public boolean equals(Element e)
{
	try {
		String[] strValues = new String[3];
		int[] index = new int[3];
		
		DSEUtil.validate3(e, strAllowed, index, strValues);
		
		// Any exception, such as a missing component or non-numeric privileges, makes the element
		// unequal instead of propagating.
		if (!strValues[index[0]].equals(getAttributeName()))
			return false;
		if (!strValues[index[1]].equals(getTrusteeDN()))
			return false;
		if (Long.valueOf(strValues[index[2]]).longValue() != getPrivileges())
			return false;
		return true;
	} catch (Exception exception) {
		return false;
	}
}

/**
 * JCValue.fillFromXML, constructs the value from XML
 * @param e the XML element to be constructed
 * @exception VRDException if the construction error occurs
 */
public void fromXML(Element e) throws DOMException, VRDException
{
	try {
		String[] strValues = new String[3];
		int[] index = new int[3];
		
		DSEUtil.validate3(e, strAllowed, index, strValues);
	
		setAttributeName(strValues[index[0]]);
		setTrusteeDN(strValues[index[1]]);
		// A non-numeric privileges text raises NumberFormatException, rethrown as VRDException.
		// The attribute name and trustee set just above keep their new values.
		setPrivileges((new Long(strValues[index[2]])).longValue());
	} catch (NumberFormatException exception) {
		throw new VRDException(exception);
	}
}

/**
 * JCValue.hashCode, produces a hashcode for this object
 * based on its content
 * @return the hashcode
 */
public int hashCode()
{
	int hash = 0;
	String str = getTrusteeDN();
	if (str != null) {
		// The trustee DN hashes case-insensitively and the attribute name case-sensitively. The
		// int cast adds only the low 32 bits of the privileges.
		hash += str.toUpperCase().hashCode();
	}
	str = getAttributeName();
	if (str != null) {
		hash += str.hashCode();
	}
	return hash + ((int) getPrivileges());
}

/**
 * JCValue.toXML, makes the XML representation of the object ACL
 * @param e the XML element to contain the object acl
 */
public void toXML(Element e) throws DOMException
{
	String[] strNames = new String[]{"protectedName", "trustee", "privileges"};
	String[] strValues = new String[3];
	strValues[0] = getAttributeName();
	strValues[1] = getTrusteeDN();
	strValues[2] = Long.toString(getPrivileges());
	DSEUtil.createAggregateValueElement(e, strNames, strValues);
}


}
