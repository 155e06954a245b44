package com.novell.nds.dirxml.engine.event;

import static org.junit.jupiter.api.Assertions.*;

import novell.jclient.JCCIstringValue;

import org.junit.jupiter.api.Test;

/** Sensitive values for a trusted shim: encrypted with the out key through the host's s1, undone by s2. */
class SensitiveValueTest {
	static {
		System.loadLibrary("dirxmlhost");
	}

	private static DSECaseIgnoreString value(String s) {
		return new DSECaseIgnoreString(new JCCIstringValue("Private Key", 5, 0L, null, s));
	}

	@Test
	void encryptedValueComesBackWithTheSameKeyOnly() throws Exception {
		byte[] key = {7, 1, 9, 4, 2, 8, 5, 3};
		for (String s : new String[] {"s3cret \u00e9\u20ac", "", null}) {
			DSECaseIgnoreString v = value(s);
			v.encrypt(key);
			assertNotEquals(s, v.getString());
			DSECaseIgnoreString wrong = value(v.getString());
			v.decrypt(key);
			assertEquals(s, v.getString());
			wrong.decrypt(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
			assertNotEquals(s, wrong.getString());
		}
	}
}
