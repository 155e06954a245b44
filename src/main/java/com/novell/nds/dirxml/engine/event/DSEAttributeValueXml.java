package com.novell.nds.dirxml.engine.event;

/**
 * Attribute value whose octets may be written to and read from XML as XML instead of base64.
 */
public interface DSEAttributeValueXml extends DSEAttributeValue
{
	void setInterpretAsXml(boolean interpretAsXml);
}
