package com.novell.nds.dirxml.driver;

/**
 * Answers a query document with the result document.
 */
public interface XmlQueryProcessor
{
	public XmlDocument query(XmlDocument query);
}
