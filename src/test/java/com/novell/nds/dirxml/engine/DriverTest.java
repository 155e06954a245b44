/*
 * Checks Driver.isSensitiveData: the lower-case name "private key" counts as sensitive data, while
 * "Public Key" does not.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DriverTest {
	@Test
	void sensitiveAttributeNamesIgnoreCase() {
		assertTrue(Driver.isSensitiveData("private key"));
		assertFalse(Driver.isSensitiveData("Public Key"));
	}
}
