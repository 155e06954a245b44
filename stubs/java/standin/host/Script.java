// Host stand-in: plays an event script, applying each change to the directory and reporting it to the
// engine as the host's binary event records.
package standin.host;

import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import novell.jclient.*;

/**
 * Event script (UTF-8, line based; '#' starts a comment). An operation line starts at column 0, its
 * value lines are indented; values are written as in the data files ("Name: text", "Name:: base64",
 * "Name:&lt; file beside the script", parts of structured syntaxes joined by '#').
 * <pre>
 * add \T\o\jdoe          objectClass: User, then the attribute values (password: x sets it)
 * modify \T\o\jdoe       "+ Name: v" adds, "- Name: v" removes, "= Name: v" replaces all values
 * delete \T\o\jdoe
 * rename \T\o\jdoe       newName: jsmith
 * move \T\o\jdoe         parent: \T\o2
 * filter \T\o\DS\D\Subscriber  DirXML-DriverFilter:&lt; file   sets the channel's filter, sends the filter-change
 *                               record (publisher if the object is a DirXML-Publisher, else subscriber)
 * pause 2                         waits (seconds) before the next operation
 * </pre>
 * Each operation is one transaction: beginDoc, submitEvent per record, endDoc, commit.
 */
final class Script
{
	/** One value line: mode (+ - = or ' '), attribute, text parts, bytes. */
	static final class Line
	{
		char mode;
		String attr, text;
		byte[] raw;
	}

	private final File file;
	private final JCContext ctx;
	private final Map<String, Integer> syntax = new HashMap<>();
	private final String driverDN;
	private final boolean lo;
	private final OutputStream cache;

	Script(File file, String driverDN, boolean lowToHigh, OutputStream cache) throws JCException
	{
		this.file = file;
		this.driverDN = driverDN;
		this.lo = lowToHigh;
		this.cache = cache;
		ctx = new JCContext();
		ctx.connect(0L, (JCReferral) null);
		for (JCAttributeDef d : JClient.readAttributeDef(ctx, 1L, null))
			syntax.put(d.getName().toLowerCase(Locale.ROOT), d.getSyntax());
	}

	/** Plays every operation; stops when the host was told to kill the driver. */
	void play(Driver driver) throws Exception
	{
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size() && !Host.killed; ) {
			String op = lines.get(i++);
			if (op.startsWith("#") || op.trim().isEmpty())
				continue;
			List<Line> vals = new ArrayList<>();
			while (i < lines.size() && (lines.get(i).startsWith(" ") || lines.get(i).startsWith("\t")))
				vals.add(parse(lines.get(i++).trim()));
			String[] w = op.trim().split(" ", 2);
			if (w[0].equals("pause")) {
				Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
				continue;
			}
			System.out.println("HOST: " + op.trim());
			List<EventRecord> recs;
			try {
				recs = apply(w[0], w[1].trim(), vals);
			} catch (JCException e) {
				System.out.println("HOST: directory refused " + op.trim() + ": " + e);
				continue;
			}
			submit(driver, recs);
		}
	}

	/**
	 * One transaction; a retry error holds it for the delay the engine asked for, then sends it again.
	 * Every record carries the directory's latest stamp, the one it gave the change just applied.
	 */
	private void submit(Driver driver, List<EventRecord> changes) throws IOException, InterruptedException
	{
		JCTimestamp t = Directory.lastStamp();
		List<byte[]> recs = new ArrayList<>();
		for (EventRecord r : changes)
			recs.add(r.bytes((int) (t.seconds.getTime() / 1000), t.event));
		for (byte[] r : recs)
			if (cache != null)
				cache.write(r);
		for (int attempt = 1; !Host.killed; attempt++) {
			try {
				driver.beginDoc();
				for (byte[] r : recs)
					driver.submitEvent(r, lo);
				driver.endDoc();
				driver.commit();
				return;
			} catch (VRDException e) {
				System.out.println("HOST: transaction failed: " + e.getMessage());
				try {
					driver.abort();
				} catch (VRDException x) {
					// the pending document is dropped either way
				}
				if (e.getErrorCode() != -269 || attempt == 3)
					return;
				int delay = Host.retrySeconds > 0 ? Host.retrySeconds : 30;
				System.out.println("HOST: sending the transaction again in " + delay + " s");
				Thread.sleep(delay * 1000L);
			}
		}
	}

	private Line parse(String s)
	{
		Line l = new Line();
		l.mode = ' ';
		if (s.length() > 1 && "+-=".indexOf(s.charAt(0)) >= 0 && s.charAt(1) == ' ') {
			l.mode = s.charAt(0);
			s = s.substring(2).trim();
		}
		int k = s.indexOf(':');
		l.attr = s.substring(0, k).trim();
		String rest = s.substring(k + 1);
		try {
			if (rest.startsWith(":"))
				l.raw = Base64.getDecoder().decode(rest.substring(1).trim());
			else if (rest.startsWith("<"))
				l.raw = Files.readAllBytes(new File(file.getAbsoluteFile().getParentFile(), rest.substring(1).trim()).toPath());
			else
				l.raw = (rest.startsWith(" ") ? rest.substring(1) : rest).getBytes(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		l.text = new String(l.raw, StandardCharsets.UTF_8);
		return l;
	}

	private List<EventRecord> apply(String kind, String dn, List<Line> vals) throws JCException, IOException
	{
		List<EventRecord> recs = new ArrayList<>();
		if (kind.equals("add")) {
			String cls = get(vals, "objectClass");
			int k = dn.lastIndexOf('\\');
			ctx.nameToID(1, dn.substring(0, k));
			List<JCValue> jv = new ArrayList<>();
			jv.add(new JCClassnameValue("Object Class", 5, 0L, new JCTimestamp(), cls));
			for (Line l : vals)
				if (!special(l) && syn(l) != 21)
					jv.add(jc(l, 5));
			JClient.createEntry(ctx, dn.substring(k + 1), jv.toArray(new JCValue[0]));
			ctx.nameToID(1, dn);
			for (Line l : vals)
				if (!special(l) && syn(l) == 21)
					stream(l);
			String pw = get(vals, "password");
			if (pw != null)
				ctx.generateKeyPair(pw);
			String sdn = ctx.standardizeDN(dn, null);
			long id = ctx.getEntryID();
			recs.add(new EventRecord(lo, EventRecord.ADD_OBJ, id, 0)
				.str(EventRecord.OBJTYPE, cls).str(EventRecord.OBJNAME, sdn));
			for (Line l : vals)
				if (!special(l))
					recs.add(rec(EventRecord.ADD_VALUE, id, cls, sdn, null, l));
			return recs;
		}
		ctx.nameToID(1, dn);
		long id = ctx.getEntryID();
		JCEntryInfo info = JClient.getEntryInfo(ctx, 0x2802);
		String cls, sdn = ctx.standardizeDN(dn, null);
		try {
			cls = info.getBaseClass();
		} catch (JCEntryInfoEmptyFieldException e) {
			throw new JCException("getEntryInfo", -255);
		}
		JCPathValue assoc = association();
		String app = assoc == null ? null : assoc.getVolumePath();
		int state = assoc == null ? 0 : assoc.getNameSpace();
		if (kind.equals("modify")) {
			List<JCValue> jv = new ArrayList<>();
			Set<String> cleared = new HashSet<>();
			for (Line l : vals) {
				if (l.mode == '=' && cleared.add(l.attr.toLowerCase(Locale.ROOT))) {
					for (JCValue old : read(l.attr)) {
						Line o = text(old, l.attr);
						if (o != null)
							recs.add(rec(EventRecord.DEL_VALUE, id, cls, sdn, app, state, o));
					}
					if (syn(l) != 21)
						jv.add(jc(l, 6));
				}
				if (syn(l) == 21) {
					if (l.mode != '-')
						stream(l);
				} else
					jv.add(jc(l, l.mode == '-' ? 3 : 2));
				recs.add(rec(l.mode == '-' ? EventRecord.DEL_VALUE : EventRecord.ADD_VALUE, id, cls, sdn, app, state, l));
			}
			JClient.modifyEntry(ctx, jv.toArray(new JCValue[0]));
		} else if (kind.equals("delete")) {
			List<JCPathValue> all = new ArrayList<>();
			for (JCValue v : read("DirXML-Associations"))
				all.add((JCPathValue) v);
			JClient.removeEntry(ctx);
			recs.add(new EventRecord(lo, EventRecord.DEL_OBJ, id, state)
				.str(EventRecord.OBJTYPE, cls).str(EventRecord.OBJNAME, sdn).str(EventRecord.APPID, app));
			for (JCPathValue p : all) {
				Line l = text(p, "DirXML-Associations");
				recs.add(new EventRecord(lo, EventRecord.DEL_ASSOC_VALUE, id, p.getNameSpace())
					.str(EventRecord.OBJTYPE, cls).str(EventRecord.OBJNAME, sdn)
					.value(l.attr, 15, l.text.split("#", 3), null));
			}
		} else if (kind.equals("rename")) {
			String name = get(vals, "newName"), naming = naming(cls), old = dn.substring(dn.lastIndexOf('\\') + 1);
			JClient.modifyRDN(ctx, name, true);
			String ndn = ctx.standardizeDN(dn.substring(0, dn.lastIndexOf('\\') + 1) + name, null);
			recs.add(rec(EventRecord.DEL_VALUE, id, cls, sdn, app, state, line(naming, old)));
			recs.add(rec(EventRecord.ADD_VALUE, id, cls, sdn, app, state, line(naming, name)));
			recs.add(new EventRecord(lo, EventRecord.RENAME, id, state).str(EventRecord.OBJTYPE, cls)
				.str(EventRecord.OBJNAME, sdn).str(EventRecord.APPID, app).str(EventRecord.NEWNAME, ndn));
		} else if (kind.equals("move")) {
			String parent = get(vals, "parent");
			JCContext p = ctx.duplicate();
			p.nameToID(1, parent);
			JClient.moveEntry(ctx, p, 0, null);
			String ndn = ctx.standardizeDN(parent + dn.substring(dn.lastIndexOf('\\')), null);
			recs.add(new EventRecord(lo, EventRecord.MOVE, id, state).str(EventRecord.OBJTYPE, cls)
				.str(EventRecord.OBJNAME, sdn).str(EventRecord.APPID, app).str(EventRecord.NEWNAME, ndn));
		} else if (kind.equals("filter")) {
			stream(vals.get(0));
			recs.add(new EventRecord(lo, EventRecord.FILTER_CHANGE, id, cls.equalsIgnoreCase("DirXML-Publisher") ? 1 : 0)
				.str(EventRecord.OBJTYPE, cls).str(EventRecord.OBJNAME, sdn));
		} else
			throw new IllegalArgumentException("unknown script operation " + kind);
		return recs;
	}

	private EventRecord rec(int action, long id, String cls, String dn, String app, int state, Line l)
	{
		return new EventRecord(lo, action, id, state).str(EventRecord.OBJTYPE, cls)
			.str(EventRecord.OBJNAME, dn).str(EventRecord.APPID, app)
			.value(l.attr, syn(l), l.text.split("#", -1), l.raw);
	}

	private EventRecord rec(int action, long id, String cls, String dn, String app, Line l)
	{
		return rec(action, id, cls, dn, app, 0, l);
	}

	private static boolean special(Line l)
	{
		return l.attr.equals("objectClass") || l.attr.equals("password");
	}

	private static String get(List<Line> vals, String attr)
	{
		for (Line l : vals)
			if (l.attr.equals(attr))
				return l.text;
		return null;
	}

	private static Line line(String attr, String text)
	{
		Line l = new Line();
		l.attr = attr;
		l.text = text;
		l.raw = text.getBytes(StandardCharsets.UTF_8);
		return l;
	}

	private int syn(Line l)
	{
		Integer s = syntax.get(l.attr.toLowerCase(Locale.ROOT));
		if (s == null)
			throw new IllegalArgumentException("attribute not in the schema: " + l.attr);
		return s;
	}

	private String naming(String cls) throws JCException
	{
		for (JCClassDef d : JClient.readClassDef(ctx, 2L, null))
			if (d.getName().equalsIgnoreCase(cls) && d.getNamingAttributes().length > 0)
				return d.getNamingAttributes()[0];
		return "CN";
	}

	/** This driver's association on the current entry, null if none. */
	private JCPathValue association() throws JCException
	{
		for (JCValue v : read("DirXML-Associations"))
			if (((JCPathValue) v).getVolumeDN().equalsIgnoreCase(driverDN))
				return (JCPathValue) v;
		return null;
	}

	private JCValue[] read(String attr) throws JCException
	{
		try {
			return JClient.readEntry(ctx, 1L, new JCReadFilter(false, null, new String[] { attr }));
		} catch (JCException e) {
			if (e.getErrorCode() == -603 || e.getErrorCode() == -602)
				return new JCValue[0];
			throw e;
		}
	}

	/** Replaces stream attribute l.attr of the current entry with l.raw. */
	private void stream(Line l) throws JCException
	{
		JClient.openStream(ctx, l.attr, 2);
		JClient.writeStream(ctx, 0L, 0L, new byte[1]);
		JClient.writeStream(ctx, 0L, l.raw.length, l.raw);
		JClient.closeStream(ctx);
	}

	/** A stored value as a script line (null for syntaxes the host does not report). */
	private static Line text(JCValue v, String attr)
	{
		String t;
		if (v instanceof JCCIstringValue)
			t = ((JCCIstringValue) v).getString();
		else if (v instanceof JCCEstringValue)
			t = ((JCCEstringValue) v).getString();
		else if (v instanceof JCTelnumberValue)
			t = ((JCTelnumberValue) v).getTelnumber();
		else if (v instanceof JCDistnameValue)
			t = ((JCDistnameValue) v).getDistname();
		else if (v instanceof JCIntegerValue)
			t = String.valueOf(((JCIntegerValue) v).getInteger());
		else if (v instanceof JCBooleanValue)
			t = ((JCBooleanValue) v).getState() ? "TRUE" : "FALSE";
		else if (v instanceof JCPathValue)
			t = ((JCPathValue) v).getVolumeDN() + "#" + ((JCPathValue) v).getNameSpace() + "#" + ((JCPathValue) v).getVolumePath();
		else if (v instanceof JCOctetstringValue) {
			Line l = line(attr, "");
			l.raw = ((JCOctetstringValue) v).getOctets();
			return l;
		} else
			return null;
		return line(attr, t);
	}

	/** The directory value of a script line, with modify operation op. */
	private JCValue jc(Line l, int op)
	{
		String a = l.attr, t = l.text;
		String[] p = t.split("#", -1);
		JCTimestamp ts = new JCTimestamp();
		switch (syn(l)) {
			case 0: return new JCUnknownValue(a, op, 0L, ts, l.raw);
			case 1: return new JCDistnameValue(a, op, 0L, ts, t);
			case 2: return new JCCEstringValue(a, op, 0L, ts, t);
			case 3: return new JCCIstringValue(a, op, 0L, ts, t);
			case 4: return new JCPRstringValue(a, op, 0L, ts, t);
			case 5: return new JCNUstringValue(a, op, 0L, ts, t);
			case 6: return new JCCIlistValue(a, op, 0L, ts, t.split("\\$"));
			case 7: return new JCBooleanValue(a, op, 0L, ts, t.equalsIgnoreCase("TRUE"));
			case 8: return new JCIntegerValue(a, op, 0L, ts, Long.parseLong(t.trim()));
			case 9: return new JCOctetstringValue(a, op, 0L, ts, l.raw);
			case 10: return new JCTelnumberValue(a, op, 0L, ts, t);
			case 14: return new JCEmailValue(a, op, 0L, ts, p[1], Integer.parseInt(p[0].trim()));
			case 15: return new JCPathValue(a, op, 0L, ts, p[0], p.length > 2 ? p[2] : "", Integer.parseInt(p[1].trim()));
			case 18: return new JCPostaladdressValue(a, op, 0L, ts, t.split("\\$"));
			case 19: return new JCTimestampValue(a, op, 0L, ts, Long.parseLong(p[0].trim()), Integer.parseInt(p[2].trim()), Integer.parseInt(p[1].trim()));
			case 20: return new JCClassnameValue(a, op, 0L, ts, t);
			case 22: return new JCCounterValue(a, op, 0L, ts, Integer.parseInt(t.trim()));
			case 24: return new JCTimeValue(a, op, 0L, ts, Long.parseLong(t.trim()));
			case 25: return new JCTypednameValue(a, op, 0L, ts, p[0], Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
			case 27: return new JCIntervalValue(a, op, 0L, ts, Long.parseLong(t.trim()));
			default: throw new IllegalArgumentException(a + ": syntax not supported by the host stand-in");
		}
	}
}
