/*
 * Holds a back-link attribute value, made of a server DN and a numeric remote ID, and moves it
 * between three forms. The first constructor reads it from the binary event stream, the public
 * constructor copies it from a JCBacklinkValue, and fromXML and toXML read and write it as XML.
 * encrypt and decrypt change only the server DN, through DSEUtil. strAllowed holds the two
 * component names that equals, fromXML and toXML all use, so those methods must stay in step.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCBacklinkValue;

public final class DSEBackLink extends JCBacklinkValue implements DSEAttributeValue
{
	/**
	 * Order matters: index 0 is the server DN and index 1 is the remote ID in every method here
	 * that reads or writes components.
	 */
	private static final String[] strAllowed = { "serverDn", "remoteId" };

	protected DSEBackLink(DSEEventInputStream is, String attrName)
		throws VRDException
	{
		attributeName = attrName;
		syntax = 23;
		try {
			// The stream gives a discarded int, the remote ID, another discarded int, then the DN
			// characters padded to a 32-bit boundary, and the reads must keep this order.
			is.readInt();
			setRemoteID(is.readInt());
			is.readInt();
			setServerDN(is.readChars());
			is.align32();
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	protected DSEBackLink(String attrName)
	{
		attributeName = attrName;
		syntax = 23;
	}
	
	public DSEBackLink(JCBacklinkValue val)
	{
		super(val.attributeName, val.operation, val.flags, val.timestamp,
			 val.getRemoteID(), val.getServerDN());
	}

	public void decrypt(byte[] key) throws VRDException
	{
		setServerDN(DSEUtil.decrypt(getServerDN(), key));
	}

	public void encrypt(byte[] key) throws VRDException
	{
		setServerDN(DSEUtil.encrypt(getServerDN(), key));
	}
	
	public boolean equals(org.w3c.dom.Element value)
	{
		try {
			String[] strValues = new String[2];
			int[] index = new int[2];
			// This code reads strValues[index[k]] as the text of the component named
			// strAllowed[k]. Any exception, such as a remote ID that is not a number, gives false.
			DSEUtil.validate2(value, strAllowed, index, strValues);
			if(strValues[index[0]].equals(getServerDN())
				 && Long.valueOf(strValues[index[1]]).longValue()
				 == getRemoteID()){
				return true;
			}
			return false;
		}
		catch(Exception e) {
			return false;
		}
	}

	public void fromXML(org.w3c.dom.Element node)
		throws org.w3c.dom.DOMException, VRDException
	{
		try {
			String[] strValues = new String[2];
			int[] index = new int[2];
			DSEUtil.validate2(node, strAllowed, index, strValues);
			setServerDN(strValues[index[0]]);
			setRemoteID(Long.valueOf(strValues[index[1]]).longValue());
		} catch (java.lang.NumberFormatException e) {
			throw new com.novell.nds.dirxml.engine.VRDException(e);
		}
	}

	public int hashCode()
	{
		int retval = 0;
		String strValue = getServerDN();
		if(null != strValue) retval +=strValue.toUpperCase().hashCode();
		// The sum is a long and is cast to int, which keeps the low 32 bits; with a null DN and
		// remote ID 7 the hash is 7.
		return (int)(retval + getRemoteID());
	}

	public void toXML(org.w3c.dom.Element parent)
		throws org.w3c.dom.DOMException
	{
		String[] strNames = new String[2];
		strNames[0] = DSEBackLink.strAllowed[0];
		strNames[1] = DSEBackLink.strAllowed[1];
		String[] strValues = new String[2];
		strValues[0] = getServerDN();
		strValues[1] = Long.toString(getRemoteID());
		DSEUtil.createAggregateValueElement(parent, strNames, strValues);
	}
}
