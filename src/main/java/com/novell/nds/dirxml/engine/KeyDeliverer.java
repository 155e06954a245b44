package com.novell.nds.dirxml.engine;

/**
 * A trusted shim that delivers its key to the KeyAccepter registered here.
 */
public interface KeyDeliverer
{
	void setAccepter(KeyAccepter accepter);
}
