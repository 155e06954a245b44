package com.novell.nds.dirxml.engine;

/**
 * Told of a VRDException that could not be thrown to it directly (e.g. from inside a stylesheet).
 */
public interface VRDExceptionListener
{
	void exceptionNotify(VRDException e);
}
