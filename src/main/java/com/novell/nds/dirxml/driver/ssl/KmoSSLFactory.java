package com.novell.nds.dirxml.driver.ssl;

/**
 * A socket factory that generates SSL sockets based on a KMO object.
 */
public abstract class KmoSSLFactory extends SSLFactory {
    /**
     * Sets the name of the KMO to be used by this factory.
     */
    public abstract void setKmo(String kmo) throws SSLInitializationException;
}
