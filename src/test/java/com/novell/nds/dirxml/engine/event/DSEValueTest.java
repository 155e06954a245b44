/*
 * Checks how event values compare with XML value elements and how the event stream decodes.
 * Case-exact strings match only with equal case, case-ignore lists match component by component
 * ignoring case, the stream's boolean picks the byte order, and an unknown syntax read from a raw
 * record ends up as DSEUnknown.
 */
package com.novell.nds.dirxml.engine.event;

import static org.junit.jupiter.api.Assertions.*;

import com.novell.nds.dirxml.driver.XmlDocument;

import novell.jclient.JCCEstringValue;
import novell.jclient.JCCIlistValue;
import novell.jclient.JCValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Event values as the subscriber reads and compares them: byte order, syntax and case rules. */
class DSEValueTest {

	private static Element value(String xml) {
		return new XmlDocument(xml).getDocument().getDocumentElement();
	}

	@Test
	void valuesCompareByTheirSyntaxCaseRule() {
		DSECaseExactString exact = new DSECaseExactString(new JCCEstringValue("Title", 5, 0L, null, "Abc"));
		assertTrue(exact.equals(value("<value>Abc</value>")));
		assertFalse(exact.equals(value("<value>abc</value>")));

		DSECaseIgnoreList list = new DSECaseIgnoreList(new JCCIlistValue("L", 5, 0L, null, new String[] {"Main St", "Provo"}));
		assertTrue(list.equals(value("<value><component name=\"string\">MAIN ST</component>"
			+ "<component name=\"string\">provo</component></value>")));
		assertFalse(list.equals(value("<value><component name=\"string\">Main St</component>"
			+ "<component name=\"string\">Orem</component></value>")));
	}

	@Test
	void streamReadsKeepByteOrderAndSyntax() throws Exception {
		// With true the low byte comes first, so {2, 1} reads as 0x0102; with false the high byte
		// comes first, so {1, 2} gives the same value.
		assertEquals(0x0102, new DSEEventInputStream(new byte[] {2, 1}, true).readShort());
		assertEquals(0x0102, new DSEEventInputStream(new byte[] {1, 2}, false).readShort());

		// An unknown-syntax value: a skipped int, the length, a skipped int, the bytes, padding.
		byte[] record = {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 7, 8, 0, 0};
		// Read high byte first, the length bytes 0,0,0,2 give 2, so only the bytes 7 and 8 are
		// taken before the two padding bytes.
		JCValue unknown = (JCValue) DSEAttributeValueFactory.createValue(0, new DSEEventInputStream(record, false), "x");
		assertInstanceOf(DSEUnknown.class, DSEAttributeValueFactory.createValue(unknown));
	}
}
