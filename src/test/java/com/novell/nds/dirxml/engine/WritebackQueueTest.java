/*
 * Tests WritebackQueue, a file-backed queue of XML documents, each stored with an int flags word.
 * Its main method is a harness on the file "testq" in the working directory: run "1" fills the
 * queue and run "2" drains and prints it, so the file carries the state from one run to the next.
 * The other tests show that a reopened queue starts at the first entry not yet removed and keeps
 * its flags, and that cleanup of an empty queue leaves a zero-length file. When any entry cannot
 * be read, opening the queue discards the whole file.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.novell.nds.dirxml.driver.XmlDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Job 18: the persisted write-back queue and its manual harness on "testq". */
class WritebackQueueTest {

	@TempDir
	File dir;

	/** The harness's file, relative to the working directory. */
	private final File testq = new File("testq");

	/**
	 * testq lies outside the TempDir, so it must be deleted by hand after each test.
	 */
	@AfterEach
	void removeTestq() {
		testq.delete();
	}

	@Test
	void harnessQueuesThenDrainsAlphabetAcrossRuns() {
		// Deleted first, so a file left by an earlier run cannot add entries.
		testq.delete();
		WritebackQueue.main(new String[] {"1"});
		// 26 letters, each entry with at least 8 bytes of header (length and flags), so a longer
		// file shows that every letter was queued with some content.
		assertTrue(testq.length() > 26 * 8);

		PrintStream out = System.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		try {
			WritebackQueue.main(new String[] {"2"});
		} finally {
			System.setOut(out);
		}
		List<String> names = new ArrayList<>();
		// Picks out single-letter empty elements such as <a/> or <a /> from the printed output.
		Matcher m = Pattern.compile("<([a-z])\\s*/>").matcher(o.toString(StandardCharsets.UTF_8));
		while (m.find())
			names.add(m.group(1));
		List<String> abc = new ArrayList<>();
		for (char ch = 'a'; ch <= 'z'; ch++)
			abc.add(String.valueOf(ch));
		// Letters a to z in order show the queue drained first in, first out.
		assertEquals(abc, names);
		assertEquals(0, testq.length());
	}

	@Test
	void reloadStartsAtHeadAndKeepsFlags() {
		String f = new File(dir, "d.wbq").getPath();
		WritebackQueue q = new WritebackQueue(f);
		q.addWork(new XmlDocument("<a/>"), WritebackQueue.RAW);
		q.addWork(new XmlDocument("<b/>"), WritebackQueue.RAW | WritebackQueue.APPLY_COMMAND_TRANSFORMATION);
		q.addWork(new XmlDocument("<c/>"), 0);
		// Removes "a" before cleanup, so the reopened queue must start at "b".
		q.removeWork();
		q.cleanup();

		q = new WritebackQueue(f);
		int[] flags = new int[1];
		// peekWork returns the head without removing it and puts its flags in flags[0].
		Document d = q.peekWork(flags);
		assertEquals("b", d.getDocumentElement().getNodeName());
		assertEquals(WritebackQueue.RAW | WritebackQueue.APPLY_COMMAND_TRANSFORMATION, flags[0]);
		q.removeWork();
		// getWork also returns the head, now "c", with its flags; the removeWork after it empties
		// the queue.
		d = q.getWork(flags);
		assertEquals("c", d.getDocumentElement().getNodeName());
		assertEquals(0, flags[0]);
		q.removeWork();
		assertNull(q.peekWork(flags));
		q.cleanup();
		// Cleanup of an empty queue truncates the file to zero length.
		assertEquals(0, new File(f).length());
	}

	@Test
	void unreadableEntryDiscardsWholeQueue() throws Exception {
		File f = new File(dir, "bad.wbq");
		WritebackQueue q = new WritebackQueue(f.getPath());
		q.addWork(new XmlDocument("<a/>"), 0);
		q.cleanup();
		// Appends a header (length 3, flags 0) followed by the three bytes "<b ", which do not
		// form well-formed XML.
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(raf.length());
			raf.writeInt(3);
			raf.writeInt(0);
			raf.write("<b ".getBytes(StandardCharsets.UTF_8));
		}
		q = new WritebackQueue(f.getPath());
		// The good "<a/>" entry is lost too: reopening discards the whole queue and truncates the
		// file.
		assertNull(q.peekWork(new int[1]));
		assertEquals(0, f.length());
		// After the discard the same file works as a fresh queue.
		q.addWork(new XmlDocument("<c/>"), 0);
		q.cleanup();
		q = new WritebackQueue(f.getPath());
		assertEquals("c", q.peekWork(new int[1]).getDocumentElement().getNodeName());
		q.cleanup();
	}
}
