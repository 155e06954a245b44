/*
 * Hands out one shared SecureRandom, created and seeded on the first synchronized call by drawing
 * one byte.
 */
package com.novell.nds.dirxml.driver.ssl;

import java.security.SecureRandom;

public abstract class SecureRandomFactory {
    private static SecureRandom shared = null;

    public SecureRandomFactory() {
    }

    public static synchronized SecureRandom getSecureRandom() {
        if (shared == null) {
            shared = new SecureRandom();
            shared.nextBytes(new byte[1]);
        }
        return shared;
    }
}
