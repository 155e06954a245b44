/*
 * Tests the conversion between delimited text and an XML document made of record elements holding
 * field elements, optionally preceded by field-name elements taken from a header row. Each test
 * parses text with convertToXML, checks the DOM, and usually writes it back with convertFromXML to
 * check quoting on output. Column names may come from a header row or from an array given to the
 * constructor. Error cases cover malformed quoting, truncated input and documents with unexpected
 * elements.
 */
package com.novell.nds.dirxml.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.OpenFiles;

/** Delimited records to XML and back, with the header row, quoting and field names. */
class DelimitedTextTest {
	/**
	 * Every record written by convertFromXML ends with this separator, including the last, so
	 * expected texts are built with it.
	 */
	private static final String NL = System.lineSeparator();

	private static Element record(Document d, int i) {
		return (Element) d.getElementsByTagName("record").item(i);
	}

	private static String field(Document d, int rec, int i) {
		return record(d, rec).getElementsByTagName("field").item(i).getTextContent();
	}

	@Test
	void recordsWithHeaderRowRoundTrip() throws Exception {
		// The quoted second field keeps its comma, and each doubled quote inside it becomes one,
		// giving Doe, "JD".
		String text = "CN,Description" + NL + "jdoe,\"Doe, \"\"JD\"\"\"" + NL + "asmith,plain" + NL;
		Document d = new DelimitedText(',', true).convertToXML(new StringReader(text));

		NodeList names = d.getElementsByTagName("field-name");
		assertEquals(2, names.getLength());
		assertEquals("Description", names.item(1).getTextContent());
		assertEquals(2, d.getElementsByTagName("record").getLength());
		Element f = (Element) record(d, 0).getElementsByTagName("field").item(1);
		assertEquals("Description", f.getAttribute("name"));
		assertEquals("Doe, \"JD\"", f.getTextContent());

		StringWriter out = new StringWriter();
		new DelimitedText(',', true).convertFromXML(d, out);
		// An exact round trip shows that the header row is written back and that the field is
		// requoted with its inner quotes doubled again.
		assertEquals(text, out.toString());
	}

	@Test
	void quotingAcrossLinesEmptyFieldsAndColumnNames() throws Exception {
		// Five fields in the first record: a quoted value spanning a newline, an empty field, an
		// empty quoted field, x"y with a bare inner quote kept as is, and an empty field after the
		// trailing tab; "last" is a second record with no final newline.
		String text = "\"two\nlines\"\t\t\"\"\tx\"y\t\nlast";
		Document d = new DelimitedText('\t', new String[] {"a", "b"}).convertToXML(new StringReader(text));
		NodeList fields = record(d, 0).getElementsByTagName("field");
		assertEquals(5, fields.getLength());
		assertEquals("two\nlines", field(d, 0, 0));
		assertEquals("", field(d, 0, 1));
		assertEquals("", field(d, 0, 2));
		assertEquals("x\"y", field(d, 0, 3));
		assertEquals("", field(d, 0, 4));
		assertEquals("b", ((Element) fields.item(1)).getAttribute("name"));
		// Only two names are given, so fields past the second column carry no name attribute.
		assertFalse(((Element) fields.item(2)).hasAttribute("name"));
		assertEquals("last", field(d, 1, 0));

		StringWriter out = new StringWriter();
		new DelimitedText('\t').convertFromXML(d, out);
		// On output the empty quoted field is written empty, x"y is quoted with the quote doubled,
		// and the newline inside the first field stays quoted.
		assertEquals("\"two\nlines\"\t\t\t\"x\"\"y\"\t" + NL + "last" + NL, out.toString());
	}

	@Test
	void badQuotingAndBadDocumentsAreErrors() throws Exception {
		DelimitedText csv = new DelimitedText();
		// Text after a closing quote and before the separator is rejected.
		assertThrows(IOException.class, () -> csv.convertToXML(new StringReader("\"ab\"x,c")));
		// A quote still open at end of input gives an EOFException rather than a plain
		// IOException.
		assertThrows(EOFException.class, () -> csv.convertToXML(new StringReader("a,\"open\nstill open")));

		Document d = csv.convertToXML(new StringReader("a,b"));
		// A root child that is not a record makes writing fail.
		d.getDocumentElement().appendChild(d.createElement("row"));
		assertThrows(IOException.class, () -> csv.convertFromXML(d, new StringWriter()));
	}

	@Test
	void namedFilesAreClosedAndEmptyInputWithHeaderRowHasNoRecords(@TempDir Path dir) throws Exception {
		DelimitedText csv = new DelimitedText(',', true);
		Path file = dir.resolve("a.csv");
		csv.convertFromXML(csv.convertToXML(new StringReader("CN" + NL + "jdoe" + NL)), file.toString());
		// The overloads taking a file name leave no handle open on the file after writing or after
		// reading.
		assertEquals(0, OpenFiles.on(file));
		assertEquals("jdoe", field(csv.convertToXML(file.toString()), 0, 0));
		assertEquals(0, OpenFiles.on(file));

		// With a header row expected, empty input yields a root with no field-name and no record
		// children.
		Document d = csv.convertToXML(new StringReader(""));
		assertEquals(0, d.getDocumentElement().getChildNodes().getLength());
	}
}
