/*
 * Checks that a shim Trace, once the engine's TraceImpl is registered, prints "TRACE:  <name>:
 * <message>" lines to System.out only for messages the engine's current trace level admits. setUp
 * registers the implementation and captures System.out before each test; tearDown restores the
 * stream and sets the level back to 0, so no test inherits output or level.
 */
package com.novell.nds.dirxml.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.novell.nds.dirxml.engine.TraceImpl;

/** A shim's Trace, on the engine's TraceImpl as the engine registers it. */
class TraceTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream saved;

	@BeforeEach
	void setUp() {
		Trace.registerImpl(TraceImpl.class, 10.0);
		saved = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void tearDown() {
		System.setOut(saved);
		com.novell.nds.dirxml.engine.Trace.setTraceLevel(0);
	}

	@Test
	void messagesFollowTheLevel() {
		com.novell.nds.dirxml.engine.Trace.setTraceLevel(1);
		Trace trace = new Trace("MyShim");
		trace.trace("shown");
		// At engine level 1 this XML_TRACE message is dropped, so the buffer holds only "shown".
		trace.trace("hidden", Trace.XML_TRACE);
		assertEquals(1, trace.getTraceLevel());
		assertEquals("TRACE:  MyShim: shown" + System.lineSeparator(), out.toString());
	}

	@Test
	void nullDocumentCarriesThePrefixOnce() {
		com.novell.nds.dirxml.engine.Trace.setTraceLevel(2);
		// A null Document still prints a single line, with the prefix written once.
		new Trace("MyShim").trace((Document) null);
		assertEquals("TRACE:  MyShim: null document" + System.lineSeparator(), out.toString());
	}
}
