package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xsl.util.Util;

import java.io.IOException;

import novell.jclient.JCOctetlistValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * List of octet strings held in an array whose first null slot ends the list. Every method here
 * counts items only up to that slot.
 */
public final class DSEOctetList extends JCOctetlistValue implements DSEAttributeValue
{

// implementation of the constructor
protected DSEOctetList(DSEEventInputStream stream, String attrName)
	throws VRDException
{
	super();

	attributeName = attrName;
	syntax = 13;

	try {
		int len = stream.readInt();
		// Layout is total length, item count and one skipped word. Then each item has a length,
		// its bytes and padding to 32 bits.
		int itemCount = stream.readInt();
		stream.readInt();
		// A zero count still installs a fresh 10-slot array of nulls, so the value holds an empty,
		// non-null list.
		if (itemCount == 0) {
			byte[][] bStrItems = new byte[10][];
			setOctetstrings(bStrItems);
		} else {
			for (int index = 0; index < itemCount; index++) {
				len = stream.readInt();
				byte[] buf = new byte[len];
				stream.read (buf, 0, len);
			
				stream.align32();

				addOctetstring(buf);
			}
		}
	} catch (IOException exception) {
		throw new VRDException(exception);
	}
}

/**
 * Constructs a DSEOctetList from an attributeName
 * @param attrName a String representing the attribute name
 */
protected DSEOctetList(String attrName)
{
	super();
	attributeName = attrName;
	syntax = 13;
}

/**
 * Constructs a DSEOctetList
 * @param list The DSEOctetList
 */
public DSEOctetList(JCOctetlistValue list)
{
	super(list.attributeName, list.operation, list.flags, list.timestamp, list.getOctetstrings());
}


/**
 * JCValue.decrypt, decrypts the value
 * @param key Key to use for decrypting
 * @exception VRDException if decryption (or base64) fails
 */
public void decrypt(byte[] key) throws VRDException
{
	byte[][] items = getOctetstrings();
	int length = items == null ? 0 : items.length;
	// Count items up to the first null. For {a, b, null, ...} length becomes 2 and the loop stops
	// there.
	for (int i = 0; i < length; i++) {
		if (items[i] == null) {
			length = i;
		}
	}
	// The old array stays reachable through items, so the count is taken before it is replaced.
	// Items are then re-added, transformed, in their original order.
	byte[][] tmpItems = new byte[10][];
	setOctetstrings(tmpItems);
	for (int i = 0; i < length; i++) {
		addOctetstring(DSEUtil.decrypt(items[i], key));
	}
}

/**
 * JCValue.encrypt, encrypts the value
 * @param key Key to use for encrypting
 * @exception VRDException if encryption fails
 */
public void encrypt(byte[] key) throws VRDException
{
	byte[][] items = getOctetstrings();
	int length = items == null ? 0 : items.length;
	for (int i = 0; i < length; i++) {
		if (items[i] == null) {
			length = i;
		}
	}
	byte[][] tmpItems = new byte[10][];
	setOctetstrings(tmpItems);
	for (int i = 0; i < length; i++) {
		addOctetstring(DSEUtil.encrypt(items[i], key));
	}
}

/**
 * JCValue.equals(Element e), compares the value to and XML element
 * @param e the XML element to compare
 * @return true the value is equal to the element
 */
public boolean equals(Element e)
{
	try {
		NodeList nodeList = e.getElementsByTagName("component");
		byte[][] items = getOctetstrings();
		int length = items == null ? 0 : items.length;
		for (int i = 0; i < length; i++) {
			if (items[i] == null) {
				length = i;
			}
		}
		// A different number of component elements means unequal. Order matters, because each
		// element is matched by position as base64 text.
		if (nodeList.getLength() != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			Element listElement = (Element) nodeList.item(i);
			if (listElement == null) {
				continue;
			}
			String type = listElement.getAttribute("name");
			// A wrong name throws here, but the catch below turns it into false.
			if (type != null && !type.equals("octet")) {
				throw new VRDException(VRDException.VR_UNEXPECTED_ATTR_NAME,
										"Invalid name attribute specified\n\t"
										+ type
										+ " was specified.\n\t"
										+ "string"
										+ " is allowed.");
			}
									
			String str = Util.getXSLStringValue(listElement);
			if (str.equals(new String(Base64OutputStream.encode(items[i])))) {
				continue;
			} else {
				return false;
			}
		}
		
		return true;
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
	NodeList nodeList = e.getElementsByTagName("component");
	// Starting from an empty array makes this replace any existing items rather than extend them.
	byte tmpStr[][] = new byte[10][];
	setOctetstrings(tmpStr);
	for (int i = 0; i < nodeList.getLength(); i++) {
		Element listElement = (Element) nodeList.item(i);
		String type = listElement.getAttribute("name");
		// Every component must be named octet. DOM returns an empty string for a missing
		// attribute, so an unnamed component is rejected too.
		if (type != null && !type.equals("octet")) {
			throw new VRDException(VRDException.VR_UNEXPECTED_ATTR_NAME,
									"Invalid name attribute specified\n\t"
									+ type
									+ " was specified.\n\t"
									+ "string"
									+ " is allowed.");
		}
		try {
			addOctetstring(Base64InputStream.decode(Util.getXSLStringValue(listElement)));
		} catch (IOException eException) {
			throw new VRDException(eException);
		}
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
	byte[][] items = getOctetstrings();
	if (items != null) {
		// Sums per-item hashes up to the first null, so an empty or null list hashes to 0.
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				hash += DSEUtil.hashCode(items[i]);
			} else {
				break;
			}
		}
	}
	return hash;
}

/**
 * JCValue.toXML, constructs the XML representation of the value
 * @param e the XML element to contain the value to be placed
 */
public void toXML(Element e) throws DOMException
{
	byte[][] items = getOctetstrings();
	int length = items == null ? 0 : items.length;
	for (int i = 0; i < length; i++) {
		if (items[i] == null) {
			length = i;
		}
	}
	String[] tokens = new String[length];
	String[] strValues = new String[length];
	for (int i = 0; i < length; i++) {
		tokens[i] = "octet";
		strValues[i] = new String(Base64OutputStream.encode(items[i])); 
	}
	DSEUtil.createAggregateValueElement(e, tokens, strValues);
}
}
