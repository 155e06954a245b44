/*
 * Tests Submitter.main, a command-line tool that takes host, port, user DN, password and an XDS
 * file, logs in to the directory and prints the result document on stdout. serveTree loads a tree
 * with an admin user, serves it on a free loopback port and writes an input document that adds bob
 * and then queries his Surname. submit captures System.out and System.err around the call so each
 * test can inspect both streams. local() opens an in-process context, so each test can check what
 * was actually written to the tree.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import novell.jclient.Directory;
import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCReadFilter;
import novell.jclient.JCReferral;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.DriverRunTest;

/** Job 16: Submitter logs in to a directory served on loopback and applies an XDS document. */
class SubmitterTest {

	@TempDir
	Path dir;

	int port;

	Path xds;

	File schema;

	@BeforeEach
	void serveTree() throws Exception {
		schema = DriverRunTest.ROOT.resolve("stubs/data/schema.txt").toFile();
		Path data = dir.resolve("tree.txt");
		Files.writeString(data, "tree: T1\n\ndn: \\T1\\acme\nobjectClass: Organization\n\n"
			+ "dn: \\T1\\acme\\admin\nobjectClass: User\npassword: secret\nSurname: Admin\n");
		Directory.load(schema, data.toFile());
		// Port 0 asks for any free port; serve returns the one it chose for the arguments in
		// submit.
		port = Directory.serve(0);
		xds = dir.resolve("in.xml");
		// The query comes after the add in the same input, so it reads the entry the add just
		// created.
		Files.writeString(xds, "<nds dtdversion=\"1.0\"><input>"
			+ "<add class-name=\"User\" dest-dn=\"\\T1\\acme\\bob\" event-id=\"a1\">"
			+ "<add-attr attr-name=\"Surname\"><value>Smith</value></add-attr></add>"
			+ "<query event-id=\"q1\" scope=\"entry\" dest-dn=\"\\T1\\acme\\bob\">"
			+ "<read-attr attr-name=\"Surname\"/></query>"
			+ "</input></nds>");
	}

	/** Runs Submitter.main; returns { stdout, stderr }. */
	private String[] submit(String password) {
		// Both streams are restored in finally, so a failing main does not leave later tests
		// writing into these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			// Arguments in order: host, port, user DN, password, input file.
			Submitter.main(new String[] {"127.0.0.1", Integer.toString(port), "\\T1\\acme\\admin", password, xds.toString()});
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8)};
	}

	private static JCContext local() throws JCException {
		JCContext c = new JCContext();
		c.connect(0L, (JCReferral) null);
		return c;
	}

	@Test
	void appliesDocumentAndPrintsOutput() throws Exception {
		String out = submit("secret")[0];
		Element output = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8)))
			.getElementsByTagName("output").item(0);
		NodeList status = output.getElementsByTagName("status");
		// One status per input command: the add and the query.
		assertEquals(2, status.getLength());
		for (int i = 0; i < 2; i++)
			assertEquals("success", ((Element) status.item(i)).getAttribute("level"));
		// The first status is the add's, matched by event-id a1.
		assertEquals("a1", ((Element) status.item(0)).getAttribute("event-id"));
		Element instance = (Element) output.getElementsByTagName("instance").item(0);
		assertEquals("User", instance.getAttribute("class-name"));
		assertEquals("\\T1\\acme\\bob", instance.getAttribute("src-dn"));
		assertEquals("Smith", instance.getElementsByTagName("value").item(0).getTextContent());

		// Reads bob back directly, to show the add reached the tree and not only the printed
		// output.
		JCContext c = local();
		c.nameToID(1, "\\T1\\acme\\bob");
		JCValue[] v = JClient.readEntry(c, 1L, new JCReadFilter(false, null, new String[] {"Surname"}));
		assertEquals(1, v.length);
	}

	@Test
	void templateAuxiliaryClassBringsItsAttributes() throws Exception {
		// Extends the shared schema with an auxiliary class Badge that may hold Badge Number, and
		// writes it to the temporary directory.
		Path aux = dir.resolve("schema.txt"), data = dir.resolve("tree.txt");
		Files.writeString(aux, Files.readString(schema.toPath())
			+ "attr 3 Badge Number\nclass Badge : Top ; auxiliary ; may Badge Number\n");
		// The template entry names Badge as an object class and holds the value 42 for Badge
		// Number.
		Files.writeString(data, Files.readString(data) + "\ndn: \\T1\\acme\\tpl\nobjectClass: Template\n"
			+ "Object Class: Badge\nBadge Number: 42\n");
		Directory.load(aux.toFile(), data.toFile());
		// The add names the template through template-dn and supplies only Surname.
		Files.writeString(xds, "<nds dtdversion=\"1.0\"><input><add class-name=\"User\" dest-dn=\"\\T1\\acme\\carl\" "
			+ "template-dn=\"\\T1\\acme\\tpl\"><add-attr attr-name=\"Surname\"><value>Carl</value></add-attr></add></input></nds>");
		assertTrue(submit("secret")[0].contains("level=\"success\""));

		JCContext c = local();
		c.nameToID(1, "\\T1\\acme\\carl");
		// carl gets Badge Number only from the template, so one value here shows the auxiliary
		// class and its attribute were carried over.
		JCValue[] v = JClient.readEntry(c, 1L, new JCReadFilter(false, null, new String[] {"Badge Number"}));
		assertEquals(1, v.length);
	}

	@Test
	void wrongPasswordIsLoginErrorAndAppliesNothing() throws Exception {
		String[] r = submit("wrong");
		// A failed login prints nothing on stdout; stderr carries the code -669 and the word
		// login.
		assertEquals("", r[0]);
		assertTrue(r[1].contains("-669"), r[1]);
		assertTrue(r[1].contains("login"), r[1]);
		JCContext c = local();
		// bob cannot be resolved, so the add was never applied.
		assertThrows(JCException.class, () -> c.nameToID(1, "\\T1\\acme\\bob"));
	}
}
