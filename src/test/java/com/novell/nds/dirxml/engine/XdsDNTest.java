/*
 * Tests XdsDN, which parses a DN into components using one delimiter form and writes it back out
 * in any form, and DNConverterImpl, which converts between forms named by string. The four arrays
 * hold the slash, qualified slash, qualified dot and LDAP delimiter sets from NdsConstants.
 * Components are indexed from the root down whatever the input order, and the extra parts of a
 * multi-valued RDN hang off a component through next. Typed forms carry the type on each part;
 * slash output keeps only values.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** DN rules the channels and stylesheets rest on: XdsDN parsing and formatting, DNConverterImpl. */
class XdsDNTest {

	static final char[] SLASH = NdsConstants.DCLIENT_SLASH_DELIM.toCharArray();
	static final char[] QSLASH = NdsConstants.DCLIENT_QSLASH_DELIM.toCharArray();
	static final char[] QDOT = NdsConstants.DCLIENT_QDOT_DELIM.toCharArray();
	static final char[] LDAP = NdsConstants.DCLIENT_LDAP_DELIM.toCharArray();

	@Test
	void slashAndDotFormsWithEscapesAndMultiValuedRdn() {
		// value "a\b" escaped with ' in slash form; CN=J+UID=7 is one two-valued RDN
		XdsDN dn = new XdsDN("\\T=T1\\O=acme\\OU=a'\\b\\CN=J+UID=7", QSLASH);
		// Tree, O, OU and the CN+UID pair make 4 components; the pair counts as one.
		assertEquals(4, dn.getComponentCount());
		assertEquals("a\\b", dn.getComponent(2).value);
		XdsDN.DNComponent leaf = dn.getComponent(3);
		assertEquals("CN", leaf.type);
		assertEquals("UID", leaf.next.type);
		assertEquals("7", leaf.next.value);

		// The qualified slash form reproduces its input exactly, ' escape included.
		assertEquals("\\T=T1\\O=acme\\OU=a'\\b\\CN=J+UID=7", dn.getDN(QSLASH));
		// Slash form drops the types and joins the pair's values with +.
		assertEquals("\\T1\\acme\\a'\\b\\J+7", dn.getDN(SLASH));
		// Later outputs lack the T1 component once the tree name is removed.
		dn.removeTreeName();
		// dot form runs leaf first and escapes with a backslash
		assertEquals("CN=J+UID=7.OU=a\\\\b.O=acme", dn.getDN(QDOT));
		assertEquals("acme\\a'\\b\\J+7", dn.getDN(SLASH));
		// A backslash-escaped dot stays inside the value instead of splitting it.
		assertEquals("a.b", new XdsDN("CN=a\\.b.O=acme", QDOT).getComponent(1).value);
	}

	@Test
	void ldapFormEscapesHexAndSpaces() {
		// \2C is an escaped comma and the two hex bytes form é; the unescaped leading space and
		// the spaces after commas are dropped, while the escaped trailing space stays.
		XdsDN dn = new XdsDN("CN=Doe\\, John+UID=7, OU=a\\2Cb,O= J\\C3\\A9r\\  ", LDAP);
		// The input lists the leaf first, yet index 0 is O, the root.
		assertEquals(3, dn.getComponentCount());
		assertEquals("J\u00e9r ", dn.getComponent(0).value);
		assertEquals("a,b", dn.getComponent(1).value);
		assertEquals("Doe, John", dn.getComponent(2).value);
		assertEquals("UID", dn.getComponent(2).next.type);
		// Output is normalized: no space after commas, every comma escaped as \, whether written
		// as hex or not, and the kept trailing space escaped.
		assertEquals("CN=Doe\\, John+UID=7,OU=a\\,b,O=J\u00e9r\\ ", dn.getDN(LDAP));
		assertEquals("J\u00e9r \\a,b\\Doe, John+7", dn.getDN(SLASH));
	}

	@Test
	void treeNameParentAndLeaf() {
		// The ' escapes +, so "b+c" is one value and not a two-part RDN.
		XdsDN rooted = new XdsDN("\\T1\\acme\\b'+c", SLASH);
		assertTrue(rooted.hasTreeName());
		assertFalse(new XdsDN("acme\\bob", SLASH).hasTreeName());
		assertTrue(new XdsDN("T=T1\\O=acme", QSLASH).hasTreeName());

		assertEquals("b'+c", rooted.getName(SLASH));
		assertArrayEquals(new String[] {"\\T1\\acme", "b'+c"}, rooted.split(SLASH));
		// A single component has an empty parent part.
		assertArrayEquals(new String[] {"", "acme"}, new XdsDN("acme", SLASH).split(SLASH));

		// Ancestor checks ignore case and compare whole components, so "acm" does not match
		// "acme", and a parent is not a descendant of its child.
		assertTrue(rooted.hasAncestor(new XdsDN("\\t1\\ACME", SLASH)));
		assertFalse(rooted.hasAncestor(new XdsDN("\\T1\\acm", SLASH)));
		assertFalse(new XdsDN("\\T1\\acme", SLASH).hasAncestor(rooted));

		rooted.removeTreeName();
		assertEquals("acme\\b'+c", rooted.getDN(SLASH));
		assertFalse(rooted.hasTreeName());
	}

	@Test
	void converterBetweenFormats() throws Exception {
		DNConverterImpl c = new DNConverterImpl();
		// The untyped tree name in qualified-slash input has no LDAP form and is left out.
		assertEquals("CN=bob,O=acme", c.convert("\\T1\\O=acme\\CN=bob", "qualified-slash", "ldap"));
		// The trailing dot ends the name at the tree; the output leads with T=T1.
		assertEquals("\\T=T1\\O=acme\\CN=bob", c.convert("CN=bob.O=acme.T=T1.", "qualified-dot", "qualified-slash"));
		assertEquals("bob.acme", c.convert("acme\\bob", "slash", "dot"));
		// A delimiter constant is accepted in place of a format name.
		assertEquals("/T1/acme/bob", c.convert("\\T1\\acme\\bob", "slash", NdsConstants.DCLIENT_FSLASH_DELIM));
		assertEquals("O=acme", c.getParentDN("CN=bob,O=acme", "ldap"));
		assertEquals("Doe, John", c.getName("CN=Doe\\, John,O=acme", "ldap"));

		// untyped names have no LDAP form; unknown formats and empty DNs are refused
		assertThrows(XdsException.class, () -> c.convert("\\T1\\acme\\bob", "slash", "ldap"));
		assertThrows(XdsException.class, () -> c.convert("\\T1\\acme", "slash", "dotted"));
		assertThrows(XdsException.class, () -> c.getName("", "slash"));
	}
}
