package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The localized exception: a message key with a locale reads its text from XdsExceptionResources. */
class XdsExceptionTest {

	@Test
	void localeLooksUpMessageKey() {
		assertEquals("Invalid DN", new XdsException("INVALID_DN", Locale.ENGLISH).getLocalizedMessage());
		assertEquals("INVALID_DN", new XdsException("INVALID_DN").getLocalizedMessage());
	}
}
