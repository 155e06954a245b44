package com.novell.nds.dirxml.engine;

/**
 * Receives the driver events it registered for with Driver.registerDriverEventHandler.
 */
public interface DriverEventHandler
{
	void handleDriverEvent(long entryID, String attrName, int eventCode)
		throws VRDException;
}
