/*
 * Runs the host once over a generated event script, with console output, and checks what the
 * driver events did. The script first changes Title while the subscriber filter lacks it, then
 * writes a new filter built by filter(), changes Title again, points the trace file at
 * trace-1.log, sets the log limit to 3, renames the driver, sends five Private Key changes a
 * second apart, moves the trace file to trace-2.log and modifies psmith. run() keeps the host
 * output, the application CSV and the written tree in static fields that every test reads.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 8, driver events: a new subscriber filter and a rename of the driver object each reload the shim; the
 * log settings and trace file (job 12, with the output through the host console) are read again.
 */
class DriverEventsTest {
	static final String RENAMED = "\\EXAMPLE-TREE\\example\\Driver Set\\HR Driver";
	static final String JDOE = "modify \\EXAMPLE-TREE\\example\\users\\jdoe";
	static final String DRIVER_SET = "modify \\EXAMPLE-TREE\\example\\Driver Set";
	static String out, csv;
	static Path tree;

	/** A filter value (layout of engine.DriverFilter): class User with the example's attributes and Title. */
	static byte[] filter() {
		String[] attrs = { "CN", "Surname", "Given Name", "Full Name", "Telephone Number", "Internet EMail Address",
			"Description", "Login Disabled", "Title" };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Three little-endian ints 0, 0, 1 lead the value, followed by the class name, the
		// attribute count and one string per attribute.
		b.writeBytes(le(0, 0, 1));
		str(b, "User");
		b.writeBytes(le(attrs.length));
		for (String a : attrs)
			str(b, a);
		return b.toByteArray();
	}

	static byte[] le(int... v) {
		ByteBuffer bb = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int i : v)
			bb.putInt(i);
		return bb.array();
	}

	static void str(ByteArrayOutputStream b, String s) {
		// Each string is its UTF-16LE bytes with a NUL, prefixed by their byte count and padded to
		// four bytes. For example, "User" gives 10 bytes, so 10 % 4 = 2 zero bytes follow, making
		// 16 bytes in all with the prefix.
		byte[] c = (s + "\0").getBytes(StandardCharsets.UTF_16LE);
		b.writeBytes(le(c.length));
		b.writeBytes(c);
		b.write(new byte[c.length % 4], 0, c.length % 4);
	}

	@BeforeAll
	static void run() throws Exception {
		Path dir = DriverRunTest.ROOT.resolve("target/driver-run");
		Files.createDirectories(dir);
		// The CSV and the trace logs are removed first, so every check sees only what this run
		// wrote.
		Files.deleteIfExists(DriverRunTest.ROOT.resolve("target/example-app.csv"));
		Files.write(dir.resolve("title-filter.bin"), filter());
		Files.writeString(dir.resolve("driver-events.txt"), JDOE + "\n  = Title: Before\n"
			+ "filter " + DriverRunTest.DRIVER + "\\Subscriber\n  DirXML-DriverFilter:< title-filter.bin\npause 2\n"
			+ JDOE + "\n  = Title: Engineer\n"
			+ DRIVER_SET + "\n  = DirXML-JavaTraceFile: target/driver-run/trace-1.log\n"
			+ "modify " + DriverRunTest.DRIVER + "\n  = DirXML-LogLimit: 3\n"
			+ "rename " + DriverRunTest.DRIVER + "\n  newName: HR Driver\n"
			// five warnings in five seconds: four status-log values, then trimmed to two and one added
			+ ("pause 1\n" + JDOE + "\n  = Private Key:: AQIDBAUGBwg=\n").repeat(5)
			+ DRIVER_SET + "\n  = DirXML-JavaTraceFile: target/driver-run/trace-2.log\n"
			+ "modify \\EXAMPLE-TREE\\example\\hr\\psmith\n  = Title: Lead\n", UTF_8);
		tree = dir.resolve("events-out.txt");
		for (int i = 1; i <= 2; i++)
			Files.deleteIfExists(dir.resolve("trace-" + i + ".log"));
		out = DriverRunTest.host("--script", "target/driver-run/driver-events.txt", "--wait", "2",
			"--out", "target/driver-run/events-out.txt", "--console");
		csv = Files.readString(DriverRunTest.ROOT.resolve("target/example-app.csv"), UTF_8);
	}

	/** The output from the first line "HOST: op" on. */
	static String from(String op) {
		int i = out.indexOf("HOST: " + op + "\n");
		assertTrue(i >= 0, op + "\n" + out);
		return out.substring(i);
	}

	@Test
	void subscriberFilterChangeReloadsShimWithNewFilter() {
		String before = from(JDOE), filter = from("filter " + DriverRunTest.DRIVER + "\\Subscriber");
		// The slice from the first Title change up to the filter line must hold no APP: line,
		// because Title was not yet in the filter.
		assertFalse(before.substring(0, before.length() - filter.length()).contains("APP: "), before);
		int down = filter.indexOf("APP: shutdown"), title = filter.indexOf("Attr Name Title");
		assertTrue(down > 0 && title > down && filter.indexOf("APP: Example HR started (start 2)") > title, filter);
		assertTrue(filter.contains("HOST: " + JDOE + "\n"), filter);
		assertTrue(csv.contains(",Title\n") && csv.contains(",Engineer\n") && !csv.contains("Before"), csv);
	}

	@Test
	void driverRenameReloadsShimUnderNewDN() throws Exception {
		String r = from("rename " + DriverRunTest.DRIVER);
		int down = r.indexOf("APP: shutdown");
		// The rename restarts the shim as start 3, and the driver storage then lives only under
		// the new DN.
		assertTrue(down > 0 && r.indexOf("APP: Example HR started (start 3)") > down, r);
		assertTrue(r.contains("HOST: modify \\EXAMPLE-TREE\\example\\hr\\psmith\n"), r);
		assertFalse(out.contains("HOST: kill driver"), r);
		assertTrue(csv.contains(",Lead\n"), csv);
		String st = DriverRunTest.values(tree, RENAMED, "DirXML-DriverStorage").get(0);
		assertTrue(st.contains("<starts>3</starts>"), st);
		assertEquals(List.of(), DriverRunTest.values(tree, DriverRunTest.DRIVER, "DirXML-DriverStorage"));
	}

	@Test
	void logSettingsReadAfterRename() throws Exception {
		List<String> log = DriverRunTest.values(tree, RENAMED + "\\Subscriber", "DirXML-StatusLog");
		// Three values, matching the DirXML-LogLimit of 3 that was set before the five warnings.
		assertEquals(3, log.size(), log.toString());
		assertTrue(log.get(0).contains("Sensitive data 'Private Key' blocked"), log.get(0));
	}

	@Test
	void traceReachesTheTraceFileAndMovesWithIt() throws Exception {
		Path dir = DriverRunTest.ROOT.resolve("target/driver-run");
		String first = Files.readString(dir.resolve("trace-1.log"), UTF_8), second = Files.readString(dir.resolve("trace-2.log"), UTF_8);
		String psmith = "HOST: modify \\EXAMPLE-TREE\\example\\hr\\psmith";
		// trace-1.log must hold the rename but not the psmith change, which came after the trace
		// file moved to trace-2.log.
		assertTrue(first.contains("TRACE:  ") && first.contains("HOST: rename " + DriverRunTest.DRIVER), first);
		assertFalse(first.contains(psmith), first);
		assertTrue(second.contains("TRACE:  ") && second.contains(psmith), second);
	}
}
