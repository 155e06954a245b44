package com.novell.nds.dirxml.driver;

/**
 * Processes a command document; queries needed on the way go to the query processor given.
 */
public interface XmlCommandProcessor
{
	public XmlDocument execute(XmlDocument input, XmlQueryProcessor query);
}
