/*
 * Subscription side: an init step and an execute that also receives an XmlQueryProcessor.
 */
package com.novell.nds.dirxml.driver;

public interface SubscriptionShim extends XmlCommandProcessor
{
	public XmlDocument init(XmlDocument input);

	public XmlDocument execute(XmlDocument input, XmlQueryProcessor output);
}
