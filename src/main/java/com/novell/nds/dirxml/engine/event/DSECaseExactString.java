/*
 * Holds one case-exact string value, filled from the binary event stream, an existing
 * JCCEstringValue or XML, and written back as a string element. Comparison and hashing both
 * respect letter case, so Abc and abc count as different values. encrypt and decrypt replace the
 * string with DSEUtil's transform of it.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCCEstringValue;

public final class DSECaseExactString
	extends JCCEstringValue implements DSEAttributeValue
{
	protected DSECaseExactString(DSEEventInputStream is, String attrName)
		throws VRDException
	{
		attributeName = attrName;
		syntax = 2;
		try {
			// A leading int is discarded, then the characters are read, and the stream is aligned
			// to 32 bits so the next value starts on a boundary.
			is.readInt();
			setString(is.readChars());
			is.align32();
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	protected DSECaseExactString(String attrName)
	{
		attributeName = attrName;
		syntax = 2;
	}
	
	public DSECaseExactString(JCCEstringValue val)
	{
		super(val.attributeName, val.operation, val.flags, val.timestamp,
			 val.getString());
	}

	public void decrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		setString(DSEUtil.decrypt(getString(), pstcEncryptionKey));
	}

	public void encrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		setString(DSEUtil.encrypt(getString(), pstcEncryptionKey));
	}

	public boolean equals(org.w3c.dom.Element pxeValue)
	{
		try {
			String valueStr = DSEUtil.validateString(pxeValue);
			if(valueStr.equals(getString())) {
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
		setString(valueStr);
	}

	public int hashCode()
	{
		// A null string hashes to 0; otherwise the plain case-sensitive hash matches the
		// case-sensitive equals.
		int intValue = 0;
		String strValue = getString();
		if(null != strValue) intValue += strValue.hashCode();
		return intValue;
	}

	public void toXML(org.w3c.dom.Element parent)
		throws org.w3c.dom.DOMException
	{
		DSEUtil.createValueElement(parent, "string", getString());
	}
}
