/*
 * Wraps a single boolean attribute value, read from the binary event stream or from XML and
 * written back as a state element. equals and fromXML parse the text by the same rules. encrypt
 * and decrypt leave the value unchanged.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCBooleanValue;

public final class DSEBoolean
	extends JCBooleanValue implements DSEAttributeValue
{
	protected DSEBoolean(DSEEventInputStream is, String attrName)
		throws VRDException
	{
		attributeName = attrName;
		syntax = 7;
		try {
			// A leading int is discarded; the next int is the state, and any nonzero value, for
			// example 2, means true.
			is.readInt();
			setState(is.readInt() == 0 ? false : true);
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	protected DSEBoolean(String attrName)
	{
		attributeName = attrName;
		syntax = 7;
	}
	
	public DSEBoolean(JCBooleanValue val)
	{
		super(val.attributeName, val.operation, val.flags, val.timestamp,
			 val.getState());
	}

	public void decrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
	}

	public void encrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
	}

	public boolean equals(org.w3c.dom.Element pxeValue)
	{
		try {
			String valueStr = DSEUtil.validateString(pxeValue);
			// Only false, no, f and n in any case, the exact text 0, or empty text give false, and
			// anything else gives true. So yes and 2 both give true, while N gives false.
			boolean bState = (valueStr.equalsIgnoreCase("false") ||
				valueStr.equalsIgnoreCase("no") ||
				valueStr.equalsIgnoreCase("f") ||
				valueStr.equalsIgnoreCase("n") ||
				valueStr.equals("0") || valueStr.length() == 0) ?
				false : true;
			if(getState() != bState) return false;
			return true;
		}
		catch(VRDException ex) {
			return false;
		}
	}

	public void fromXML(org.w3c.dom.Element node)
		throws org.w3c.dom.DOMException, VRDException
	{
		String valueStr = DSEUtil.validateString(node);
		boolean bState = (valueStr.equalsIgnoreCase("false") ||
			valueStr.equalsIgnoreCase("no") ||
			valueStr.equalsIgnoreCase("f") ||
			valueStr.equalsIgnoreCase("n") ||
			valueStr.equals("0") || valueStr.length() == 0) ?
			false : true;
		setState(bState);
	}

	public int hashCode()
	{
		// The hash is 1 for true and 0 for false, so equal states always hash alike.
		return (getState() ? 1 : 0);
	}

	public void toXML(org.w3c.dom.Element parent)
		throws org.w3c.dom.DOMException
	{
		DSEUtil.createValueElement(parent, "state", getState() ? "true" : "false");
	}
}
