package com.novell.nds.dirxml.driver;

/**
 * Publisher side of a driver shim: initialised once, then started with the engine's command
 * processor, which it calls until the driver shuts down.
 */
public interface PublicationShim
{
	public XmlDocument init(XmlDocument initParams);

	public XmlDocument start(XmlCommandProcessor processor);
}
