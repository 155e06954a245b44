/*
 * Holds an ordered list of case-insensitive strings in an array whose live entries end at the
 * first null slot. The stream constructor, fromXML and the copy constructor fill it. toXML writes
 * one component named string per live entry, and equals compares component children against the
 * entries in order, ignoring case. encrypt and decrypt rebuild the array through DSEUtil. Every
 * method that walks the array stops at the first null, so 10 slots holding 3 strings act as 3
 * values.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xsl.util.Util;

import java.io.IOException;

import novell.jclient.JCCIlistValue;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DSECaseIgnoreList
	extends JCCIlistValue implements DSEAttributeValue
{
	protected DSECaseIgnoreList(DSEEventInputStream is, String attrName)
		throws VRDException
	{
		attributeName = attrName;
		syntax = 6;
		try {
			is.readInt();
			// The stream gives a discarded int, the value count, another discarded int, then that
			// many strings, each padded to 32 bits.
			int valueCount = is.readInt();
			is.readInt();
			// An empty list is stored as a 10-slot array of nulls rather than left unset, so later
			// methods see an array with zero live entries.
			if(valueCount == 0) {
				String[] strings = new String[10];
				setStrings(strings);
				return;
			}
			for(int i = 0; i < valueCount; i++) {
				addString(is.readChars());
				is.align32();
			}
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	protected DSECaseIgnoreList(String attrName)
	{
		attributeName = attrName;
		syntax = 6;
	}
	
	public DSECaseIgnoreList(JCCIlistValue val)
	{
		super(val.attributeName, val.operation, val.flags, val.timestamp,
			 val.getStrings());
	}

	public void decrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		String[] values = getStrings();
		// The scan cuts validCount at the first null, and setting it to i also ends the loop; with
		// slots [a, b, c, null, ...] validCount becomes 3.
		int validCount = values ==  null ? 0 : values.length;
		for(int i = 0; i < validCount; i++) {
			if(values[i] == null) {
				validCount = i;
			}
		}
		// The result has exactly validCount entries, so trailing null slots are dropped after
		// decryption.
		String[] decrypted = new String[validCount];
		for(int i = 0; i < validCount; i++) {
			decrypted[i] = DSEUtil.decrypt(values[i], pstcEncryptionKey);
		}
		setStrings(decrypted);
	}

	public void encrypt(byte[] pstcEncryptionKey)
		throws VRDException
	{
		String[] values = getStrings();
		int validCount = values ==  null ? 0 : values.length;
		for(int i = 0; i < validCount; i++) {
			if(values[i] == null) {
				validCount = i;
			}
		}
		String[] encrypted = new String[validCount];
		for(int i = 0; i < validCount; i++) {
			encrypted[i] = DSEUtil.encrypt(values[i], pstcEncryptionKey);
		}
		setStrings(encrypted);
	}

	public boolean equals(org.w3c.dom.Element pxeValue)
	{
		try {
			// getElementsByTagName finds component elements at any depth, in document order. Their
			// count must equal the number of live entries before any text is compared.
			NodeList nl = pxeValue.getElementsByTagName("component");
			String[] values = getStrings();
			int validCount = values == null ? 0 : values.length;
			for(int i = 0; i < validCount; i++) {
				if(values[i] == null) {
					validCount = i;
				}
			}
			if(nl.getLength() != validCount) { return false; }
			for(int i = 0; i < validCount; i++) {
				Element value = (Element) nl.item(i);
				if(null == value) continue;
				String name = value.getAttribute("name");
				// A component named anything but string throws, and the catch below turns that
				// into a false result.
				if(null != name && !name.equals("string")) {
					throw new VRDException(VRDException.VR_UNEXPECTED_ATTR_NAME,
						"Invalid name attribute specified\n\t" + name
						+ " was specified.\n\t" + "string" + " is allowed.");
				}
				if(!Util.getXSLStringValue(value).equalsIgnoreCase(values[i])) {
					return false;
				}
			}
			return true;
		}
		catch(VRDException e) {
			return false;
		}
	}

	public void fromXML(org.w3c.dom.Element node)
		throws org.w3c.dom.DOMException, VRDException
	{
		NodeList nl = node.getElementsByTagName("component");
		// Any earlier contents are replaced by an empty 10-slot array before each component's text
		// is added, in order.
		String[] values = new String[10];
		setStrings(values);
		for(int i = 0; i < nl.getLength(); i++) {
			Element value = (Element) nl.item(i);
			String name = value.getAttribute("name");
			if(null != name && !name.equals("string")) {
				throw new VRDException(VRDException.VR_UNEXPECTED_ATTR_NAME,
					"Invalid name attribute specified\n\t" + name
					+ " was specified.\n\t" + "string" + " is allowed.");
			}
			addString(Util.getXSLStringValue(value));
		}
	}

	public int hashCode()
	{
		int intValue = 0;
		String[] values = getStrings();
		if(null != values) {
			// Each entry is upper-cased so that lists differing only in case get the same hash;
			// the hashes are summed, so the order of entries does not change the result.
			for(int i = 0; i < values.length && values[i] != null; i++) {
				intValue += values[i].toUpperCase().hashCode();
			}
		}
		return intValue;
	}

	public void toXML(org.w3c.dom.Element parent)
		throws org.w3c.dom.DOMException
	{
		String[] values = getStrings();
		int validCount = values == null ? 0 : values.length;
		for(int i = 0; i < validCount; i++) {
			if(values[i] == null) {
				validCount = i;
			}
		}
		String[] arrValue = new String[validCount];
		String[] arrType = new String[validCount];
		for(int i = 0; i < validCount; i++) {
			arrType[i] = "string";
			arrValue[i] = values[i];
		}
		DSEUtil.createAggregateValueElement(parent, arrType, arrValue);
	}
}
