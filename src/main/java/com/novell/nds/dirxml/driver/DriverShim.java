/*
 * Declares driver entry points that exchange XmlDocument values, plus getters for the publication
 * and subscription shims.
 */
package com.novell.nds.dirxml.driver;

public interface DriverShim
{
	XmlDocument getSchema(XmlDocument input);
	XmlDocument init(XmlDocument input);
	PublicationShim getPublicationShim();
	SubscriptionShim getSubscriptionShim();
	XmlDocument shutdown(XmlDocument input);
}
