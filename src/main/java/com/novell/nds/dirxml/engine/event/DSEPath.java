package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCPathValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Path value holding a namespace number, the volume DN and the path on the volume. In XML these
 * are the components nameSpace, volume and path.
 */
public final class DSEPath extends JCPathValue implements DSEAttributeValue
{

private static final String[] strAllowed = { "nameSpace", "volume", "path" };	

// implementation of the constructor
protected DSEPath(DSEEventInputStream stream, String attrName)
	throws VRDException
{
	super();
	attributeName = attrName;
	syntax = 15;

	try {
		int pathLength;

		// Reads follow the stream layout: a leading word, the namespace, the path length, two
		// skipped words, then the volume DN.
		stream.readInt();					// - end
		setNameSpace(stream.readInt());		// nameSpace
		pathLength = stream.readInt();		// - length of the path
		stream.readInt();
		stream.readInt();					//Reserved
		setVolumeDN(stream.readChars());	// DN of the volume
		stream.align32();
		// A zero path length means no path string follows. The volume path is then left as it was
		// and nothing more is read.
		if ( pathLength != 0 )
		{
			setVolumePath(stream.readChars());// Path on the volume
			stream.align32();
		}
		else
		{
			return;
		}
	} catch (IOException exception) {
		throw new VRDException(exception);
	}
}

/**
 * Constructs a DSEPath from an attributeName
 * @param attrName a String representing the attribute name
 */
protected DSEPath(String attrName)
{
	super();
    attributeName = attrName;
	syntax = 15;
}

/**
 * Constructs a DSEPath
 * @param path The path value
 */
public DSEPath(JCPathValue path)
{
	super(path.attributeName, path.operation, path.flags, path.timestamp, path.getVolumeDN(), path.getVolumePath(), path.getNameSpace());
}

/**
 * JCValue.decrypted, decrypts the value
 * @param key Key to use for decrypting
 * @exception VRDException if decryption fails
 */
public void decrypt(byte[] key) throws VRDException
{
	setVolumeDN(DSEUtil.decrypt(getVolumeDN(), key));
	setVolumePath(DSEUtil.decrypt(getVolumePath(), key));
}

/**
 * JCValue.encrypted, encrypts the value
 * @param key Key to use for encrypting
 * @exception VRDException if encryption fails
 */
public void encrypt(byte[] key) throws VRDException
{
	setVolumeDN(DSEUtil.encrypt(getVolumeDN(), key));
	setVolumePath(DSEUtil.encrypt(getVolumePath(), key));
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
		
		// Any exception, such as a missing component or a non-numeric nameSpace, yields false
		// rather than propagating.
		if (Integer.valueOf(strValues[index[0]]).intValue() != getNameSpace())
			return false;
		if (!strValues[index[1]].equals(getVolumeDN()))
			return false;
		if (!strValues[index[2]].equals(getVolumePath()))
			return false;
		return true;
	} catch (Exception exception) {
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
	try {
		String[] strValues = new String[3];
		int[] index = new int[3];
		DSEUtil.validate3(e, strAllowed, index, strValues);
		// A non-numeric nameSpace fails before the volume and path are set, so they stay
		// unchanged.
		setNameSpace(new Integer(strValues[index[0]]));
		setVolumeDN(strValues[index[1]]);
		setVolumePath(strValues[index[2]]);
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
	String str = getVolumeDN();
	if (str != null) {
		// The volume DN hashes case-insensitively and the path case-sensitively; the namespace is
		// added as is.
		hash += str.toUpperCase().hashCode();
	}
	str = getVolumePath();
	if (str != null) {
		hash += str.hashCode();
	}
	return hash + getNameSpace();
}

/**
 * JCValue.toXML, constructs the XML representation of the value
 * @param e the XML element to contain the value to be placed
 */
public void toXML(Element e) throws DOMException
{
	String[] strNames = new String[]{"nameSpace", "volume", "path"};
	String[] strValues = new String[3];
	strValues[0] = Integer.toString(getNameSpace());
	strValues[1] = getVolumeDN();
	strValues[2] = getVolumePath();
	DSEUtil.createAggregateValueElement(e, strNames, strValues);
}
}
