package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.novell.nds.dirxml.driver.DelimitedText;
import com.novell.nds.dirxml.engine.event.CacheWalker;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Jobs 1, 3-13 and 17: one run of the host program over the example tree and event script
 * (stubs/data), as the README starts it; the checks read its output, the application's store and
 * the directory it wrote.
 */
public class DriverRunTest {
	/** The project folder, whether the tests run there or in target. */
	public static final Path ROOT = Files.exists(Path.of("stubs")) ? Path.of("") : Path.of("..");
	static final String DRIVER = "\\EXAMPLE-TREE\\example\\Driver Set\\Example Driver";

	static String out;
	static Path tree, cache;
	static Map<String, Map<String, String>> app = new HashMap<>();

	/** Runs standin.host.Host in a new JVM in the project folder; returns its output. */
	static String host(String... args) throws Exception {
		return hostOn(System.getProperty("java.class.path"), args);
	}

	/** The same on another class path. */
	static String hostOn(String classPath, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", classPath, "standin.host.Host"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(ROOT.toAbsolutePath().toFile()).redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes(), UTF_8);
		assertEquals(0, p.waitFor(), text);
		return text;
	}

	/** Values of attr on entry dn of a written directory file (base64 values decoded). */
	static List<String> values(Path file, String dn, String attr) throws IOException {
		List<String> v = new ArrayList<>();
		boolean in = false;
		for (String l : Files.readAllLines(file, UTF_8)) {
			if (l.startsWith("dn: "))
				in = l.substring(4).equals(dn);
			else if (in && l.startsWith(attr + "::"))
				v.add(new String(Base64.getDecoder().decode(l.substring(attr.length() + 2).trim()), UTF_8));
			else if (in && l.startsWith(attr + ": "))
				v.add(l.substring(attr.length() + 2));
		}
		return v;
	}

	@BeforeAll
	static void run() throws Exception {
		Path dir = ROOT.resolve("target/driver-run");
		Files.createDirectories(dir);
		Files.deleteIfExists(ROOT.resolve("target/example-app.csv"));
		tree = dir.resolve("tree-out.txt");
		cache = dir.resolve("events.cache");
		out = host("--script", "stubs/data/events.txt", "--out", "target/driver-run/tree-out.txt",
			"--cache", "target/driver-run/events.cache");
		try (BufferedReader r = Files.newBufferedReader(ROOT.resolve("target/example-app.csv"), UTF_8)) {
			Document d = new DelimitedText(DelimitedText.FIELD_DELIMITER_COMMA, true).convertToXML(r);
			NodeList recs = d.getElementsByTagName("record");
			for (int i = 0; i < recs.getLength(); i++) {
				Map<String, String> row = new HashMap<>();
				NodeList f = ((Element) recs.item(i)).getElementsByTagName("field");
				for (int j = 0; j < f.getLength(); j++)
					row.put(((Element) f.item(j)).getAttribute("name"), f.item(j).getTextContent());
				app.put(row.get("association"), row);
			}
		}
	}

	/** The output from the last line "HOST: op" up to the next host line. */
	static String after(String op) {
		int i = out.lastIndexOf("HOST: " + op + "\n");
		assertTrue(i >= 0, op);
		return out.substring(i, out.indexOf("\nHOST: ", i + 1));
	}

	@Test
	void job1ShimInitGetsOptionsAndAuthentication() {
		assertTrue(out.contains("APP: Example HR started (start 1), store target/example-app.csv, login hr-sync"), out);
	}

	@Test
	void job3SubscriberChangesReachApplicationByAssociation() throws IOException {
		Map<String, String> a = app.get("A1");
		assertEquals("asmith", a.get("login"));
		assertEquals("\\people\\annas", a.get("name"));
		assertEquals("+1 555 0102", a.get("phone"));
		assertEquals("Payroll", a.get("notes"));
		assertEquals("\\EXAMPLE-TREE\\example\\staff", a.get("container"));
		assertEquals(List.of(DRIVER + "#1#A1"), values(tree, "\\EXAMPLE-TREE\\example\\staff\\annas", "DirXML-Associations"));
		assertTrue(after("delete \\EXAMPLE-TREE\\example\\staff\\tbrown").contains("APP: delete A2 \\people\\tbrown"));
		assertFalse(app.containsKey("A2"));
	}

	@Test
	void job3EventAndCommandTransformations() throws IOException {
		// the event transformation vetoes the add of a user in example\external
		String s = after("add \\EXAMPLE-TREE\\example\\external\\xguest");
		assertTrue(s.contains("vetoed add of \\EXAMPLE-TREE\\example\\external\\xguest"), s);
		assertFalse(s.contains("APP: "), s);
		assertEquals(List.of(), values(tree, "\\EXAMPLE-TREE\\example\\external\\xguest", "DirXML-Associations"));
		// the command transformation adds Login Disabled (directory name, mapped to disabled)
		assertEquals("true", app.get("A1").get("disabled"));
	}

	@Test
	void job4SubscriberStylesheetQueriesDirectory() {
		// L of the new user's container, which the add event did not carry
		assertEquals("Springfield", app.get("A1").get("location"));
	}

	@Test
	void job5PublisherAddPlacedFromLdapNameWithMappedAttributes() throws IOException {
		String dn = "\\EXAMPLE-TREE\\example\\hr\\psmith";
		assertEquals(List.of("Pat"), values(tree, dn, "Given Name"));
		assertEquals(List.of("pat.smith@example.com"), values(tree, dn, "Internet EMail Address"));
		assertEquals(List.of("Created from Example HR"), values(tree, dn, "Description"));
		assertEquals(List.of(DRIVER + "#1#P100"), values(tree, dn, "DirXML-Associations"));
	}

	@Test
	void job5PublisherModifyRenameMoveDeleteSync() throws IOException {
		String r = out.substring(out.indexOf("APP: engine answered"));
		r = r.substring(0, r.indexOf('\n', r.indexOf("<nds")));
		for (int i = 1; i <= 9; i++)
			assertTrue(r.contains("<status event-id=\"hr-" + i + "\" level=\"success\">"), r);
		// kwhite: added to hr, phone changed, renamed kwalker, moved to the container associated as ou=sales
		String dn = "\\EXAMPLE-TREE\\example\\sales\\kwalker";
		assertEquals(List.of("+1 555 0121"), values(tree, dn, "Telephone Number"));
		assertEquals(List.of(DRIVER + "#1#P102"), values(tree, dn, "DirXML-Associations"));
		assertEquals(List.of(), values(tree, "\\EXAMPLE-TREE\\example\\hr\\kwalker", "objectClass"));
		assertEquals("cn=kwalker,ou=sales", app.get("P102").get("name"));
		// lgray: added, then deleted
		assertEquals(List.of(), values(tree, "\\EXAMPLE-TREE\\example\\hr\\lgray", "objectClass"));
		assertFalse(app.containsKey("P103"));
		// the sync of psmith merged the directory's Description back into the application
		assertEquals("Created from Example HR", app.get("P100").get("notes"));
	}

	@Test
	void job5InputTransform() throws IOException {
		// the application keeps the e-mail as sent; the input transform lower-cased it for the directory
		assertEquals("K.White@Example.COM", app.get("P102").get("email"));
		assertEquals(List.of("k.white@example.com"), values(tree, "\\EXAMPLE-TREE\\example\\sales\\kwalker", "Internet EMail Address"));
	}

	@Test
	void job6PublisherQueryAnsweredInApplicationNames() {
		String q = out.substring(out.indexOf("APP: directory holds"));
		q = q.substring(0, q.indexOf('\n', q.indexOf("<nds")));
		assertTrue(q.contains("src-dn=\"\\EXAMPLE-TREE\\example\\hr\\psmith\""), q);
		assertTrue(q.contains("<association state=\"associated\">P100</association><attr attr-name=\"lastName\">"), q);
	}

	@Test
	void job7MergedDirectoryValuesWrittenBackToApplication() {
		Map<String, String> p = app.get("P101");
		assertEquals("+1 555 0199|+1 555 0100", p.get("phone"));
		assertEquals("john.doe@example.com", p.get("email"));
	}

	@Test
	void job8ShimConfigChangeReloadsShim() {
		String s = after("modify " + DRIVER);
		int down = s.indexOf("APP: shutdown");
		assertTrue(down > 0 && s.indexOf("APP: Example HR (reconfigured) started") > down, s);
	}

	@Test
	void job9DriverStateStoredAndHandedBack() throws IOException {
		assertTrue(out.contains("APP: Example HR (reconfigured) started (start 2)"), out);
		assertEquals(out.indexOf("APP: publishing"), out.lastIndexOf("APP: publishing"));
		String st = values(tree, DRIVER, "DirXML-DriverStorage").get(0);
		assertTrue(st.contains("<starts>2</starts>") && st.contains("<published>publisher-commands.xml@"), st);
	}

	@Test
	void job10WarningInStatusLogAndHostLog() throws IOException {
		List<String> log = values(tree, DRIVER + "\\Subscriber", "DirXML-StatusLog");
		assertEquals(1, log.size(), log.toString());
		assertTrue(log.get(0).contains("warning") && log.get(0).contains("Sensitive data 'Private Key' blocked"), log.get(0));
		assertTrue(out.contains("HOST: event log (type 0): <status level=\"warning\">"), out);
	}

	@Test
	void job11StylesheetIncludesRuleFromDirectoryAndConvertsDN() {
		Map<String, String> a = app.get("A1");
		assertEquals("Anna Smith", a.get("fullName"));
		assertEquals("asmith.users.example.EXAMPLE-TREE.", a.get("directoryName"));
	}

	@Test
	void job11ChainedRules() {
		// Display Name, the Output Transform's DirXML-NextTransformation, joins fullName and location
		// that the Output Transform added
		assertEquals("Anna Smith (Springfield)", app.get("A1").get("displayName"));
	}

	@Test
	void job12TraceLevelReReadAndPasswordSuppressed() {
		int i = out.indexOf("HOST: modify \\EXAMPLE-TREE\\example\\Driver Set\n");
		assertFalse(out.substring(0, i).contains("TRACE:  <?xml"));
		assertTrue(out.substring(i).contains("TRACE:  <?xml"));
		assertTrue(out.contains("<password><!-- content suppressed --></password>"));
		assertFalse(out.contains("hr-secret"));
	}

	@Test
	void job13PrivateKeyBlockedForUntrustedShim() {
		String s = after("modify \\EXAMPLE-TREE\\example\\users\\jdoe");
		assertTrue(s.contains("Sensitive data 'Private Key' blocked"), s);
		assertFalse(s.contains("APP: "), s);
	}

	/** CacheWalker's output for these arguments. */
	static String walk(String... args) {
		PrintStream o = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			CacheWalker.main(args);
		} finally {
			System.setOut(o);
		}
		return b.toString(UTF_8);
	}

	@Test
	void job17CacheWalkerPrintsRecordsOfTheCacheFile() {
		String w = walk("-be", cache.toString());
		assertTrue(w.contains("VR_RENAME_OBJ"), w);
		assertTrue(w.contains("NewDN:                            \\EXAMPLE-TREE\\example\\users\\annas"), w);
		assertTrue(w.contains("AttrName:                         Private Key"), w);
	}

	@Test
	void job17CacheWalkerReadsAPipeOnStandardInput() throws Exception {
		int records = walk("-be", cache.toString()).split("Action:").length;
		InputStream in = System.in;
		// As a pipe does: no seeking, and reads that return part of what was asked.
		System.setIn(new FilterInputStream(new ByteArrayInputStream(Files.readAllBytes(cache))) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 5));
			}

			public long skip(long n) throws IOException {
				throw new IOException("Illegal seek");
			}
		});
		try {
			assertEquals(records, walk("-be").split("Action:").length);
		} finally {
			System.setIn(in);
		}
	}
}
