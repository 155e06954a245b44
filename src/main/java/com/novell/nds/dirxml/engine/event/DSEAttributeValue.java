package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
* Attribute value that can be converted to and from XML and encrypted
**/
public interface DSEAttributeValue
{
	void fromXML(final Element el) throws DOMException, VRDException;
	void toXML(final Element el) throws DOMException;
	/**
	 * Compares with an XML element. This overload is separate from Object.equals and does not
	 * replace it.
	 */
	boolean equals(final Element el) throws VRDException;

	void encrypt(final byte [] encryptionKey) throws VRDException;
	void decrypt(final byte [] encryptionKey) throws VRDException;

} // interface DSEAttributeValue
