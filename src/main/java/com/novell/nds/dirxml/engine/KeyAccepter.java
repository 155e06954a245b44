package com.novell.nds.dirxml.engine;

/**
 * Takes the key a trusted shim or the engine hands over for sensitive values.
 */
public interface KeyAccepter
{
	void acceptKey(byte[] key);
}
