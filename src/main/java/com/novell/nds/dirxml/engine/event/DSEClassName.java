/*
 * Holds an object class name value from the binary event stream, a JCClassnameValue or XML, and
 * writes it out as a string element. Names compare without regard to case and are upper-cased
 * before hashing, so Person and PERSON match and hash alike. encrypt and decrypt run the class
 * name through DSEUtil.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCClassnameValue;

public final class DSEClassName
	extends JCClassnameValue implements DSEAttributeValue
{
	protected DSEClassName(DSEEventInputStream is, String attrName)
		throws VRDException
	{
		attributeName = attrName;
		syntax = 20;
		try {
			// Two leading ints are discarded before the name characters, and the trailing align32
			// keeps the stream on a 32-bit boundary for the next value.
			is.readInt();
			is.readInt();
			setClassname(is.readChars());
			is.align32();
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	protected DSEClassName(String attrName)
	{
		attributeName = attrName;
		syntax = 20;
	}
	
	public DSEClassName(JCClassnameValue val)
	{
		super(val.attributeName, val.operation, val.flags, val.timestamp,
			 val.getClassname());
	}

	public void decrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		setClassname(DSEUtil.decrypt(getClassname(), pstcEncryptionKey));
	}

	public void encrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		setClassname(DSEUtil.encrypt(getClassname(), pstcEncryptionKey));
	}

	public boolean equals(org.w3c.dom.Element pxeValue)
	{
		try {
			// Text that fails validation makes the comparison false instead of throwing.
			String valueStr = DSEUtil.validateString(pxeValue);
			if(valueStr.equalsIgnoreCase(getClassname())) {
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
		setClassname(valueStr);
	}

	public int hashCode()
	{
		int intValue = 0;
		String strValue = getClassname();
		if(null != strValue) intValue += strValue.toUpperCase().hashCode();
		return intValue;
	}

	public void toXML(org.w3c.dom.Element parent)
		throws org.w3c.dom.DOMException
	{
		DSEUtil.createValueElement(parent, "string", getClassname());
	}
}
