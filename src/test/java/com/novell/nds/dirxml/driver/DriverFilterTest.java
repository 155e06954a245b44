/*
 * Tests the filter built from driver-filter markup: allow-class elements name the classes that
 * pass, and their allow-attr children name the attributes passing for that class only. Lookups of
 * class and attribute names ignore case but must match the whole name.
 */
package com.novell.nds.dirxml.driver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The channel filter a shim reads from the driver-filter element of its init parameters. */
class DriverFilterTest {
	private static Element filter(String xml) {
		return new XmlDocument(xml).getDocument().getDocumentElement();
	}

	@Test
	void classesAndAttributesPassOnlyWhenAllowed() {
		DriverFilter f = new DriverFilter(filter("<init-params><driver-filter>"
			+ "<allow-class class-name=\"User\"><allow-attr attr-name=\"Surname\"/>"
			+ "<allow-attr attr-name=\"Given Name\"/></allow-class>"
			+ "<allow-class class-name=\"Group\"><allow-attr attr-name=\"Member\"/></allow-class>"
			+ "</driver-filter></init-params>"));
		assertTrue(f.passClass("User"));
		assertTrue(f.passClass("uSER"));
		assertFalse(f.passClass("Organization"));
		// A prefix of an allowed class name does not pass.
		assertFalse(f.passClass("Use"));
		assertNull(f.getClassFilter("Organization"));

		ClassFilter user = f.getClassFilter("user");
		assertTrue(user.passAttribute("surname"));
		assertTrue(user.passAttribute("GIVEN NAME"));
		assertFalse(user.passAttribute("Member"), "attributes belong to their own class");
		assertTrue(f.getClassFilter("GROUP").passAttribute("member"));
	}

	@Test
	void aRepeatedClassReplacesTheEarlierOne() {
		// Two allow-class elements whose names differ only in case name the same class; the later
		// one replaces the earlier rather than adding its attributes.
		DriverFilter f = new DriverFilter(filter("<driver-filter>"
			+ "<allow-class class-name=\"User\"><allow-attr attr-name=\"Surname\"/></allow-class>"
			+ "<allow-class class-name=\"USER\"><allow-attr attr-name=\"CN\"/></allow-class>"
			+ "</driver-filter>"));
		assertTrue(f.getClassFilter("User").passAttribute("CN"));
		assertFalse(f.getClassFilter("User").passAttribute("Surname"));
	}
}
