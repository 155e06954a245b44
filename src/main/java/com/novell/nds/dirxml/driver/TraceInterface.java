/*
 * Backend that Trace queries for its level and forwards passing messages and documents to.
 */
package com.novell.nds.dirxml.driver;

public interface TraceInterface
{
	int getLevel();

	void trace(int level, String message);

	void trace(int level, XmlDocument document);
}
