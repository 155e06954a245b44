/*
 * Checks that CaseIgnoreStringKey matches map keys that differ only in case, and equals a plain
 * String the same way. The default locale is set to Turkish, where lower-casing "TITLE" by the
 * default locale gives a dotless i, so a key that folded case by the default locale would miss.
 * The locale is restored in finally so other tests keep their own.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Attribute and class names are looked up in maps ignoring case. */
class CaseIgnoreStringKeyTest {

	@Test
	void keyOfOtherCaseFindsValueWhateverTheLocale() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			Map<Object, String> m = new HashMap<>();
			m.put(new CaseIgnoreStringKey("Title"), "v");
			assertEquals("v", m.get(new CaseIgnoreStringKey("TITLE")));
			assertTrue(new CaseIgnoreStringKey("DirXML-Associations").equals("dirxml-associations"));
			assertNull(m.get(new CaseIgnoreStringKey("Titles")));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
