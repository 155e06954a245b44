package com.novell.nds.dirxml.driver.ssl;

/**
 * A socket factory that generates SSL sockets based on a keystore.
 */
public abstract class KeyStoreSSLFactory extends SSLFactory {
    /**
     * Sets the key the factory should look for in the key store
     */
    public abstract void setKey(String key, char[] password)
        throws SSLInitializationException;

    /**
     * Sets which key store the factory should use
     */
    public abstract void setKeyStore(String storeName, char[] password)
        throws SSLInitializationException;
}
