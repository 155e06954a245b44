/*
 * Holds a distinguished name value, read from the binary event stream, copied from a
 * JCDistnameValue or parsed from XML, and written back as a dn element. Names compare ignoring
 * case and are upper-cased before hashing, so two DNs differing only in case match and hash alike.
 * encrypt and decrypt replace the name with DSEUtil's transform of it.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCDistnameValue;

public final class DSEDistinguishedName extends JCDistnameValue implements DSEAttributeValue {
	protected DSEDistinguishedName(DSEEventInputStream is, String attrName)
		throws VRDException
	{
		attributeName = attrName;
		syntax = 1;
		try {
			// Two leading ints are discarded, then the name characters are read, then the stream
			// is aligned to a 32-bit boundary.
			is.readInt();
			is.readInt();
			setDistname(is.readChars());
			is.align32();
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	protected DSEDistinguishedName(String attrName)
	{
		attributeName = attrName;
		syntax = 1;
	}
	
	public DSEDistinguishedName(JCDistnameValue val)
	{
		super(val.attributeName, val.operation, val.flags, val.timestamp,
			 val.getDistname());
	}

	public void decrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		setDistname(DSEUtil.decrypt(getDistname(), pstcEncryptionKey));
	}

	public void encrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		setDistname(DSEUtil.encrypt(getDistname(), pstcEncryptionKey));
	}

	public boolean equals(org.w3c.dom.Element pxeValue)
	{
		try {
			// If the element does not validate as a string, the result is false rather than an
			// exception.
			String valueStr = DSEUtil.validateString(pxeValue);
			if(valueStr.equalsIgnoreCase(getDistname())) {
				return true;
			}
			return false;
		}
		catch(VRDException ex) {
			return false;
		}
		
	}

	public void fromXML(org.w3c.dom.Element node)
		throws org.w3c.dom.DOMException, VRDException
	{
		String valueStr = DSEUtil.validateString(node);
		setDistname(valueStr);
	}

	public int hashCode()
	{
		int intValue = 0;
		String strValue = getDistname();
		if(null != strValue) intValue += strValue.toUpperCase().hashCode();
		return intValue;
	}

	public void toXML(org.w3c.dom.Element parent)
		throws org.w3c.dom.DOMException
	{
		DSEUtil.createValueElement(parent, "dn", getDistname());
	}
}
