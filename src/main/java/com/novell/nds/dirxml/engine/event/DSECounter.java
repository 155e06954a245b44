/*
 * Holds an integer counter value, read from the binary event stream, copied from a JCCounterValue
 * or parsed from XML, and written as a counter element. encrypt and decrypt leave it unchanged.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCCounterValue;

public final class DSECounter
	extends JCCounterValue implements DSEAttributeValue
{
	protected DSECounter(DSEEventInputStream is, String attrName)
		throws VRDException
	{
		attributeName = attrName;
		syntax = 22;
		try {
			// A leading int is discarded, and the next int is the counter.
			is.readInt();
			setCounter(is.readInt());
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	protected DSECounter(String attrName)
	{
		attributeName = attrName;
		syntax = 22;
	}
	
	public DSECounter(JCCounterValue val)
	{
		super(val.attributeName, val.operation, val.flags, val.timestamp,
			 val.getCounter());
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
			// The parsed number stays a long here, so it is compared against the int counter
			// without truncation.
			long value = DSEUtil.validateNumber(pxeValue);
			if(value != this.getCounter()) {
				return false;
			}
			return true;
		}
		catch(VRDException ex) {
			return false;
		}
	}

	public void fromXML(org.w3c.dom.Element node)
		throws org.w3c.dom.DOMException, VRDException
	{
		long value = DSEUtil.validateNumber(node);
		// The cast keeps the low 32 bits, so 4294967297 is stored as 1.
		setCounter((int) value);
	}

	public int hashCode()
	{
		int intValue = 0;
		intValue += getCounter();
		return intValue;
	}

	public void toXML(org.w3c.dom.Element parent)
		throws org.w3c.dom.DOMException
	{
		DSEUtil.createValueElement(parent, "counter",
			Integer.toString(getCounter()));
	}
}
