package com.novell.nds.dirxml.driver.ssl;

/**
 * An exception that is thrown when there is a problem initializing an SSL
 * stack.
 */
public class SSLInitializationException extends Exception {
    /**
     * The message is the only detail carried; no cause is attached.
     */
    public SSLInitializationException(String description) {
        super(description);
    }
}
