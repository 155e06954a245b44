// Stand-in only: the in-memory directory behind the client library stand-in, with its data file loader/writer.
package novell.jclient;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;

/**
 * The in-memory directory: schema, entries (ID, name, base class, values with timestamps, password),
 * and the data file loader/writer. Every operation is synchronized on the store.
 * <p>
 * Data file (UTF-8, line based; see the brief's data format):
 * <pre>
 * # comment
 * tree: EXAMPLE-TREE                 first non-comment line: the tree name
 *
 * dn: \EXAMPLE-TREE\example\people\jdoe   slash form from the tree name, untyped; parents before children
 * objectClass: User                  base class (creates the entry; the tree root entry "dn: \EXAMPLE-TREE" exists already)
 * password: secret                   optional login password
 * Surname: Doe                       attribute, ": ", value text
 * Description:: PHhtbC8+             base64 of the bytes (binary syntaxes) or of the UTF-8 text
 * XmlData:&lt; rule.xml                  content of a file (relative to the data file's folder)
 * </pre>
 * Entries are separated by blank lines. Value text per syntax (parts joined by '#', the last part takes
 * the rest of the line):
 * 0 unknown, 9 octet string, 21 stream: bytes ('::' base64 or ':&lt;' file; ':' text gives its UTF-8 bytes);
 * 1 DN: slash form; 2-5, 10 strings, 20 class name: as is; 6 case-ignore list, 18 postal address: items
 * joined by '$' ('\$' and '\\' escape); 7 TRUE/FALSE; 8 integer, 22 counter, 27 interval: decimal;
 * 24 time: seconds since 1970; 11 fax: number#bitCount#base64bits; 12 net address: type#base64address;
 * 13 octet list: base64 items joined by '$'; 14 e-mail: type#address; 15 path: volumeDN#nameSpace#path;
 * 16 replica pointer: serverDN#type#number#rootID#addrType:base64addr#...; 17 ACL:
 * protectedAttr#trusteeDN#privileges (e.g. [Entry Rights]#\TREE\o\admin#31; "[Public]" as trustee);
 * 19 timestamp: seconds#replica#event; 23 back link: remoteID#serverDN; 25 typed name: DN#level#interval;
 * 26 hold: DN#amount. Loaded values are stamped with the load time. The writer puts values that are not
 * plain printable text (and all binary values) in base64 with '::', so a written file loads again.
 */
final class Store implements Dir
{
	static final String SLASH = "00.\\+=*'";

	static final class Ent
	{
		long id;
		String name, naming, cls, password;
		Ent parent;
		final Map<String, Ent> kids = new LinkedHashMap<>();
		List<Val> vals = new ArrayList<>();
	}

	final Map<String, JCAttributeDef> attrs = new LinkedHashMap<>();
	final Map<String, JCClassDef> classes = new LinkedHashMap<>();
	private final Set<String> namingTypes = new HashSet<>();
	private final Map<Long, Ent> byId = new HashMap<>();
	private final Ent root;
	private long nextId = 32768, lastSecs;
	private int lastEvt;

	Store()
	{
		root = new Ent();
		root.id = nextId++;
		root.name = "TREE";
		root.cls = "Tree Root";
		root.naming = "T";
		byId.put(root.id, root);
	}

	private static String lc(String s)
	{
		return s.toLowerCase(Locale.ROOT);
	}

	// ---- schema ---------------------------------------------------------------------------

	/** Reads the schema file (format at the top of stubs/data/schema.txt). */
	synchronized void loadSchema(File f) throws IOException
	{
		List<String> lines = new ArrayList<>();
		for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (l.startsWith("#") || l.trim().isEmpty())
				continue;
			if (Character.isWhitespace(l.charAt(0)) && !lines.isEmpty())
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + l.trim());
			else
				lines.add(l.trim());
		}
		for (String l : lines) {
			String[] seg = l.split(";");
			String head = seg[0].trim();
			if (head.startsWith("attr ")) {
				String[] h = head.substring(5).trim().split(" ", 2);
				long c = 0;
				for (int i = 1; i < seg.length; i++) {
					String fl = seg[i].trim();
					c |= fl.equals("single") ? 1 : fl.equals("read-only") ? 8 : fl.equals("hidden") ? 0x10 : 0;
				}
				attrs.put(lc(h[1].trim()), new JCAttributeDef(h[1].trim(), Integer.parseInt(h[0]), c));
			} else if (head.startsWith("class ")) {
				String[] h = head.substring(6).split(":", 2);
				String[] sup = h.length > 1 ? list(h[1]) : new String[0];
				JCClassDef cd = new JCClassDef(h[0].trim(), sup);
				Set<String> naming = new LinkedHashSet<>(), must = new LinkedHashSet<>(), may = new LinkedHashSet<>();
				for (String s : sup) {
					JCClassDef sc = classes.get(lc(s));
					if (sc == null)
						throw new IOException(f + ": unknown superclass " + s);
					must.addAll(Arrays.asList(sc.mandatory));
					may.addAll(Arrays.asList(sc.optional));
					if (naming.isEmpty())
						naming.addAll(Arrays.asList(sc.naming));
				}
				for (int i = 1; i < seg.length; i++) {
					String[] part = seg[i].trim().split(" ", 2);
					switch (part[0]) {
						case "container": cd.characteristics |= 1; break;
						case "effective": cd.characteristics |= 2; break;
						case "auxiliary": cd.characteristics |= 0x20; break;
						case "naming": naming.clear(); naming.addAll(Arrays.asList(list(part[1]))); break;
						case "must": must.addAll(Arrays.asList(list(part[1]))); break;
						case "may": may.addAll(Arrays.asList(list(part[1]))); break;
						default: throw new IOException(f + ": bad class part " + seg[i]);
					}
				}
				may.removeAll(must);
				for (Set<String> s : List.of(naming, must, may))
					for (String a : s)
						if (!attrs.containsKey(lc(a)))
							throw new IOException(f + ": class " + cd.name + ": unknown attribute " + a);
				cd.naming = naming.toArray(new String[0]);
				cd.mandatory = must.toArray(new String[0]);
				cd.optional = may.toArray(new String[0]);
				for (String a : naming)
					namingTypes.add(lc(a));
				classes.put(lc(cd.name), cd);
			} else
				throw new IOException(f + ": bad line " + l);
		}
	}

	private static String[] list(String s)
	{
		List<String> r = new ArrayList<>();
		for (String x : s.split(","))
			if (!x.trim().isEmpty())
				r.add(x.trim());
		return r.toArray(new String[0]);
	}

	/** The class and its superclasses, nearest first. */
	private void chain(String cls, Set<String> out)
	{
		JCClassDef cd = classes.get(lc(cls));
		if (cd != null && out.add(cd.name))
			for (String s : cd.supers)
				chain(s, out);
	}

	// ---- names ----------------------------------------------------------------------------

	/** The names from the tree root down to the entry <code>dn</code> names (delimiters d, base b). */
	List<String> names(String dn, String d, String b)
	{
		if (dn == null)
			dn = "";
		if (d == null || d.length() < 4)
			d = SLASH;
		char sep = d.charAt(3), esc = d.length() > 7 ? d.charAt(7) : 0;
		String special = d.substring(3);
		boolean typed = d.charAt(0) == '1', rootFirst = sep == '\\' || sep == '/';
		List<String> c = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		int type = -1;
		for (int i = 0; i <= dn.length(); i++) {
			char ch = i < dn.length() ? dn.charAt(i) : sep;
			if (ch == esc && i + 1 < dn.length() && special.indexOf(dn.charAt(i + 1)) >= 0)
				cur.append(dn.charAt(++i));
			else if (ch == sep) {
				String n = cur.toString();
				if (type > 0 && (typed || namingTypes.contains(lc(n.substring(0, type).trim()))))
					n = n.substring(type + 1);
				c.add(n.trim());
				cur.setLength(0);
				type = -1;
			} else {
				if (ch == '=' && type < 0)
					type = cur.length();
				cur.append(ch);
			}
		}
		boolean abs = rootFirst ? dn.length() > 0 && dn.charAt(0) == sep : sep == ',' || dn.endsWith(String.valueOf(sep));
		c.removeIf(String::isEmpty);
		if (!rootFirst)
			Collections.reverse(c);
		if (!c.isEmpty() && c.get(0).equalsIgnoreCase(root.name)) {
			c.remove(0);
			abs = true;
		}
		if (!abs && b != null) {
			List<String> r = names(b, d, null);
			r.addAll(c);
			return r;
		}
		return c;
	}

	/** The DN of the names in delimiter set d: full (rooted at the tree name), typed if d says so. */
	String format(List<String> c, String d)
	{
		if (d == null || d.length() < 4)
			d = SLASH;
		char sep = d.charAt(3), esc = d.length() > 7 ? d.charAt(7) : 0;
		boolean typed = d.charAt(0) == '1';
		List<String> parts = new ArrayList<>();
		Ent e = root;
		for (String n : c) {
			e = e == null ? null : e.kids.get(lc(n));
			String name = e == null ? n : e.name;
			if (esc != 0)
				name = name.replace(String.valueOf(sep), "" + esc + sep);
			parts.add((typed ? (e == null ? "CN" : e.naming) + "=" : "") + name);
		}
		if (sep == '\\' || sep == '/') {
			StringBuilder s = new StringBuilder().append(sep).append(root.name);
			for (String p : parts)
				s.append(sep).append(p);
			return s.toString();
		}
		Collections.reverse(parts);
		if (sep == ',')
			return String.join(",", parts);
		parts.add(root.name);
		return String.join(String.valueOf(sep), parts) + sep;
	}

	private List<String> path(Ent e)
	{
		LinkedList<String> c = new LinkedList<>();
		for (; e != root; e = e.parent)
			c.addFirst(e.name);
		return c;
	}

	private String canon(Ent e)
	{
		return format(path(e), SLASH);
	}

	/** A DN value in the stored (slash, untyped, full) form; "[Public]"-like names stay as they are. */
	private String canon(String dn, String d, String b)
	{
		return dn.startsWith("[") ? dn : format(names(dn, d, b), SLASH);
	}

	private Ent resolve(List<String> c) throws JCException
	{
		Ent e = root;
		for (String n : c)
			if ((e = e.kids.get(lc(n))) == null)
				throw new JCException(-601);
		return e;
	}

	private Ent get(long id) throws JCException
	{
		Ent e = byId.get(id);
		if (e == null)
			throw new JCException(-601);
		return e;
	}

	// ---- values ---------------------------------------------------------------------------

	private void stamp(Val v)
	{
		long now = System.currentTimeMillis() / 1000;
		if (now <= lastSecs)
			lastEvt++;
		else {
			lastSecs = now;
			lastEvt = 1;
		}
		v.secs = lastSecs;
		v.evt = lastEvt;
		// The replica number is always 1 here, whereas the real directory stamps each value with
		// the number of the replica that made the change; only the seconds and the event count
		// order changes made by this store.
		v.rep = 1;
	}

	synchronized JCTimestamp lastStamp()
	{
		return new JCTimestamp(new Date(lastSecs * 1000), 1, lastEvt);
	}

	/** An incoming value checked against the schema, with its DN part in stored form. */
	private Val norm(Val v, String d, String b) throws JCException
	{
		JCAttributeDef def = v.attr == null ? null : attrs.get(lc(v.attr));
		if (def == null)
			throw new JCException(v.attr, -603);
		if (def.syntax != v.syntax)
			throw new JCException(v.attr, -613);
		Val n = v.copy();
		n.attr = def.name;
		int k = Val.dnPart(n.syntax);
		if (k >= 0 && k < n.p.length)
			n.p[k] = canon(n.p[k], d, b);
		return n;
	}

	/** Applies one value operation to the value list l of entry e. */
	private void apply(List<Val> l, Val v) throws JCException
	{
		JCAttributeDef def = attrs.get(lc(v.attr));
		boolean single = (def.constraints & 1) != 0;
		int last = -1, same = -1;
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).attr.equalsIgnoreCase(v.attr)) {
				last = i;
				if (same < 0 && l.get(i).same(v))
					same = i;
			}
		switch (v.op) {
			case 1:
				if (last < 0)
					throw new JCException(v.attr, -603);
			case 6:
				l.removeIf(x -> x.attr.equalsIgnoreCase(v.attr));
				return;
			case 3:
			case 7:
				if (same >= 0)
					l.remove(same);
				else if (v.op == 3)
					throw new JCException(v.attr, -602);
				return;
			default:
				if (def.syntax == 21) {
					if (v.p.length == 0 && last >= 0)
						return;
					l.removeIf(x -> x.attr.equalsIgnoreCase(v.attr));
					last = -1;
					if (v.p.length == 0)
						v.p = new String[] { "" };
				} else if (same >= 0) {
					if (v.op == 2)
						throw new JCException(v.attr, -614);
					return;
				} else if (single && last >= 0) {
					if (v.op != 5)
						throw new JCException(v.attr, -612);
					l.removeIf(x -> x.attr.equalsIgnoreCase(v.attr));
					last = -1;
				}
				Val n = v.copy();
				n.op = 0;
				n.flags = 0;
				stamp(n);
				l.add(last < 0 ? l.size() : last + 1, n);
		}
	}

	private Val out(Ent e, Val v, String d)
	{
		Val o = v.copy();
		int k = Val.dnPart(o.syntax);
		if (k >= 0 && k < o.p.length && !o.p[k].startsWith("["))
			o.p[k] = format(names(o.p[k], SLASH, null), d);
		if (o.syntax == 21)
			o.p = new String[0];
		o.flags = o.attr.equalsIgnoreCase(e.naming) && o.p.length > 0 && o.p[0].equalsIgnoreCase(e.name) ? 1 : 0;
		return o;
	}

	private List<Val> values(Ent e, int type, String[] names, String d)
	{
		List<String> order = new ArrayList<>();
		for (Val v : e.vals)
			if (names == null && !order.contains(lc(v.attr)))
				order.add(lc(v.attr));
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i] != null && !order.contains(lc(names[i])))
				order.add(lc(names[i]));
		List<Val> r = new ArrayList<>();
		for (String a : order)
			for (Val v : e.vals)
				if (lc(v.attr).equals(a)) {
					r.add(out(e, v, d));
					if (type == 0)
						break;
				}
		return r;
	}

	private Ent make(Ent parent, String name, String type, String cls) throws JCException
	{
		JCClassDef cd = classes.get(lc(cls));
		if (cd == null)
			throw new JCException(cls, -604);
		if (parent.kids.containsKey(lc(name)))
			throw new JCException(name, -606);
		Ent e = new Ent();
		e.name = name;
		e.cls = cd.name;
		JCAttributeDef t = type == null ? null : attrs.get(lc(type));
		e.naming = t != null ? t.name : cd.naming.length > 0 ? cd.naming[0] : "CN";
		e.parent = parent;
		Set<String> ch = new LinkedHashSet<>();
		chain(cls, ch);
		for (String c : ch)
			add(e.vals, "Object Class", 20, c);
		add(e.vals, e.naming, 3, name);
		return e;
	}

	private void add(List<Val> l, String attr, int syntax, String value) throws JCException
	{
		JCAttributeDef def = attrs.get(lc(attr));
		if (def != null) {
			Val v = new Val(def.name, def.syntax, def.syntax == syntax ? new String[] { value } : Val.parts(def.syntax, value));
			v.op = 5;
			apply(l, v);
		}
	}

	private void enter(Ent e)
	{
		e.id = nextId++;
		byId.put(e.id, e);
		e.parent.kids.put(lc(e.name), e);
	}

	/** Rewrites (or, for neu == null, removes) DN values naming old or an entry below it. */
	private void relink(String old, String neu)
	{
		for (Ent x : byId.values())
			for (Iterator<Val> it = x.vals.iterator(); it.hasNext();) {
				Val v = it.next();
				int k = Val.dnPart(v.syntax);
				if (k < 0 || k >= v.p.length)
					continue;
				String s = v.p[k];
				if (s.equalsIgnoreCase(old) || s.regionMatches(true, 0, old + "\\", 0, old.length() + 1)) {
					if (neu == null)
						it.remove();
					else
						v.p[k] = neu + s.substring(old.length());
				}
			}
	}

	/** {type or null, name} of a relative name. */
	private String[] rdn(String rdn, String d)
	{
		int k = rdn.indexOf('=');
		if (k > 0 && (d != null && d.startsWith("1") || namingTypes.contains(lc(rdn.substring(0, k).trim()))))
			return new String[] { rdn.substring(0, k).trim(), rdn.substring(k + 1).trim() };
		return new String[] { null, rdn.trim() };
	}

	// ---- operations -----------------------------------------------------------------------

	public synchronized long find(String dn, String d, String b) throws JCException
	{
		return resolve(names(dn, d, b)).id;
	}

	public synchronized void check(long id) throws JCException
	{
		get(id);
	}

	public synchronized JCEntryInfo info(long id, int flags, String d) throws JCException
	{
		Ent e = get(id);
		return new JCEntryInfo(flags, format(path(e), d), e.id, e.cls.equalsIgnoreCase("Alias") ? 1 : 0, e.cls,
			e.parent == null ? null : format(path(e.parent), d), e.parent == null ? -1 : e.parent.id);
	}

	public synchronized Val[] read(long id, int type, String[] names, String d) throws JCException
	{
		List<Val> r = values(get(id), type, names, d);
		if (r.isEmpty() && names != null && names.length > 0)
			throw new JCException("readEntry", -603);
		return r.toArray(new Val[0]);
	}

	public synchronized void modify(long id, Val[] v, String d, String b) throws JCException
	{
		Ent e = get(id);
		List<Val> l = new ArrayList<>(e.vals);
		for (Val x : v)
			apply(l, norm(x, d, b));
		e.vals = l;
	}

	public synchronized void create(long parent, String rdn, Val[] v, String d, String b) throws JCException
	{
		Ent p = get(parent);
		String cls = null;
		for (Val x : v)
			if (x.syntax == 20 && "Object Class".equalsIgnoreCase(x.attr) && cls == null)
				cls = x.p[0];
		if (cls == null)
			throw new JCException("Object Class", -609);
		JCClassDef pc = classes.get(lc(p.cls));
		if (p != root && (pc == null || (pc.characteristics & 1) == 0))
			throw new JCException(rdn, -611);
		String[] n = rdn(rdn, d);
		Ent e = make(p, n[1], n[0], cls);
		for (Val x : v)
			apply(e.vals, norm(x, d, b));
		for (String m : classes.get(lc(e.cls)).mandatory)
			if (e.vals.stream().noneMatch(x -> x.attr.equalsIgnoreCase(m)))
				throw new JCException(m, -609);
		enter(e);
	}

	public synchronized void remove(long id) throws JCException
	{
		Ent e = get(id);
		if (e == root || !e.kids.isEmpty())
			throw new JCException("removeEntry", -641);
		String old = canon(e);
		e.parent.kids.remove(lc(e.name));
		byId.remove(id);
		relink(old, null);
	}

	public synchronized void rename(long id, String rdn, boolean removeOld, String d) throws JCException
	{
		Ent e = get(id);
		String[] n = rdn(rdn, d);
		Ent o = e.parent == null ? null : e.parent.kids.get(lc(n[1]));
		if (e == root || o != null && o != e)
			throw new JCException(rdn, -606);
		String old = canon(e), oldName = e.name;
		List<Val> l = new ArrayList<>(e.vals);
		if (removeOld)
			l.removeIf(x -> x.attr.equalsIgnoreCase(e.naming) && x.p[0].equalsIgnoreCase(oldName));
		e.parent.kids.remove(lc(e.name));
		e.name = n[1];
		e.parent.kids.put(lc(e.name), e);
		e.vals = l;
		add(e.vals, e.naming, 3, e.name);
		relink(old, canon(e));
	}

	public synchronized void move(long id, long parent) throws JCException
	{
		Ent e = get(id), p = get(parent);
		for (Ent x = p; x != null; x = x.parent)
			if (x == e)
				throw new JCException("moveEntry", -641);
		if (p == e.parent)
			return;
		if (p.kids.containsKey(lc(e.name)))
			throw new JCException(e.name, -606);
		String old = canon(e);
		e.parent.kids.remove(lc(e.name));
		e.parent = p;
		p.kids.put(lc(e.name), e);
		relink(old, canon(e));
	}

	public synchronized Object[] search(long id, int scope, JCSearchExp x, int flags, int type, String[] names, String d, String b)
		throws JCException
	{
		Ent e = get(id);
		List<Ent> c = new ArrayList<>();
		if (scope == 0)
			c.add(e);
		else if (scope == 1)
			c.addAll(e.kids.values());
		else
			subtree(e, c);
		List<Object> r = new ArrayList<>();
		for (Ent h : c)
			if (match(h, x, d, b)) {
				r.add(info(h.id, flags, d));
				r.add(values(h, type, names, d).toArray(new Val[0]));
			}
		return r.toArray();
	}

	private void subtree(Ent e, List<Ent> c)
	{
		c.add(e);
		for (Ent k : e.kids.values())
			subtree(k, c);
	}

	private boolean match(Ent e, JCSearchExp x, String d, String b)
	{
		if (x == null)
			return true;
		if (x.terms != null) {
			for (JCSearchExp t : x.terms)
				if (match(e, t, d, b) == (x.op == 1))
					return x.op == 1;
			return x.op != 1;
		}
		Val v = x.value;
		if (x.op == 17)
			return "*".equals(v.p[0]) || e.cls.equalsIgnoreCase(v.p[0]);
		if (x.op != 7)
			return false;
		try {
			Val n = norm(v, d, b);
			return e.vals.stream().anyMatch(w -> w.attr.equalsIgnoreCase(n.attr) && w.same(n));
		} catch (JCException ex) {
			return false;
		}
	}

	public synchronized String standardize(String dn, String d, String b) throws JCException
	{
		return format(names(dn, d, b), d);
	}

	/**
	 * Rights of subject on the entry. A subject that no ACL value of the directory names (itself or an
	 * entry of its Security Equals / Group Membership) is an administrator: all rights. Else the rights
	 * that ACL values on the entry grant to it, its containers, "[Public]" or those entries, plus those
	 * of [Entry Rights] and [All Attributes Rights] on the containers above. Supervisor gives all.
	 */
	public synchronized long rights(long id, String subject, String attr, String d, String b) throws JCException
	{
		Ent e = get(id);
		boolean entry = "[Entry Rights]".equalsIgnoreCase(attr);
		long all = entry ? 0x1F : 0x2F, r = 0;
		List<String> s = names(subject, d, b);
		Set<String> direct = new HashSet<>(List.of(lc(format(s, SLASH))));
		try {
			for (Val v : resolve(s).vals)
				if (v.attr.equalsIgnoreCase("Security Equals") || v.attr.equalsIgnoreCase("Group Membership"))
					direct.add(lc(v.p[0]));
		} catch (JCException ex) {
			// unknown subject: its own name only
		}
		// A subject that no ACL value names gets every right here, whereas the real directory
		// grants such a subject only what [Public], its containers and inherited trustee
		// assignments give it.
		if (byId.values().stream().flatMap(x -> x.vals.stream()).noneMatch(v -> acl(v) && direct.contains(lc(v.p[1]))))
			return all;
		Set<String> who = new HashSet<>(direct);
		who.add("[public]");
		for (int i = 0; i < s.size(); i++)
			who.add(lc(format(s.subList(0, i), SLASH)));
		for (Ent x = e; x != null; x = x.parent)
			for (Val v : x.vals) {
				if (!acl(v) || !who.contains(lc(v.p[1])))
					continue;
				long bits = Long.parseLong(v.p[2].trim());
				if (v.p[0].equalsIgnoreCase("[Entry Rights]")) {
					if ((bits & 0x10) != 0)
						return all;
					if (entry)
						r |= bits;
				} else if (!entry && (v.p[0].equalsIgnoreCase("[All Attributes Rights]") || x == e && v.p[0].equalsIgnoreCase(attr)))
					r |= bits;
			}
		return !entry && (r & 0x20) != 0 ? all : r;
	}

	private static boolean acl(Val v)
	{
		return v.syntax == 17 && v.attr.equalsIgnoreCase("ACL") && v.p.length > 2;
	}

	public synchronized String server(String d) throws JCException
	{
		List<Ent> c = new ArrayList<>();
		subtree(root, c);
		for (Ent e : c)
			if (e.cls.equalsIgnoreCase("NCP Server"))
				return format(path(e), d);
		return format(path(root), d);
	}

	public synchronized JCAttributeDef[] attributeDefs()
	{
		return attrs.values().toArray(new JCAttributeDef[0]);
	}

	public synchronized JCClassDef[] classDefs()
	{
		return classes.values().toArray(new JCClassDef[0]);
	}

	public synchronized byte[] getStream(long id, String attr) throws JCException
	{
		Ent e = get(id);
		if (!attrs.containsKey(lc(attr)))
			throw new JCException(attr, -603);
		for (Val v : e.vals)
			if (v.attr.equalsIgnoreCase(attr))
				return Val.bytes(v.p.length > 0 ? v.p[0] : "");
		throw new JCException(attr, -602);
	}

	public synchronized void putStream(long id, String attr, byte[] data) throws JCException
	{
		Ent e = get(id);
		JCAttributeDef def = attrs.get(lc(attr));
		if (def == null)
			throw new JCException(attr, -603);
		Val v = new Val(def.name, def.syntax, Val.b64(data));
		v.op = 5;
		apply(e.vals, v);
	}

	/** op 0 verify, 1 login (-669 on a wrong password), 2 change a to b (-602 without a password), 3 set a and make a key pair. */
	public synchronized boolean password(long id, int op, String a, String b) throws JCException
	{
		Ent e = get(id);
		String pw = e.password == null ? "" : e.password;
		switch (op) {
			case 0:
				return pw.equals(a == null ? "" : a);
			case 1:
				if (!pw.equals(a == null ? "" : a))
					throw new JCException("login", -669);
				return true;
			case 2:
				if (e.password == null)
					throw new JCException("changePassword", -602);
				if (!pw.equals(a))
					throw new JCException("changePassword", -669);
				e.password = b;
				return true;
			default:
				e.password = a;
				try {
					KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
					g.initialize(1024);
					KeyPair k = g.generateKeyPair();
					add(e.vals, "Public Key", 9, Val.b64(k.getPublic().getEncoded()));
					add(e.vals, "Private Key", 9, Val.b64(k.getPrivate().getEncoded()));
				} catch (GeneralSecurityException x) {
					throw new JCException("generateKeyPair", -255);
				}
				return true;
		}
	}

	// ---- data file ------------------------------------------------------------------------

	/** Adds the entries of a data file (format in the class comment). */
	synchronized void loadData(File f) throws IOException
	{
		Ent cur = null;
		String dn = null;
		int no = 0;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			no++;
			if (line.startsWith("#"))
				continue;
			if (line.trim().isEmpty()) {
				cur = null;
				dn = null;
				continue;
			}
			int k = line.indexOf(':');
			if (k < 0)
				throw new IOException(f + ":" + no + ": no ':'");
			String key = line.substring(0, k).trim(), rest = line.substring(k + 1);
			String text = rest.startsWith(" ") ? rest.substring(1) : rest;
			try {
				if (key.equals("tree")) {
					root.name = text.trim();
				} else if (key.equals("dn")) {
					dn = text.trim();
					List<String> c = names(dn, SLASH, null);
					Ent p = root;
					for (int i = 0; p != null && i < c.size(); i++)
						p = p.kids.get(lc(c.get(i)));
					cur = p;
				} else if (key.equals("objectClass")) {
					if (cur != null) {
						cur.cls = text.trim();
						continue;
					}
					if (dn == null)
						throw new IOException("objectClass without dn");
					List<String> c = names(dn, SLASH, null);
					Ent p = resolve(c.subList(0, c.size() - 1));
					cur = make(p, c.get(c.size() - 1), null, text.trim());
					enter(cur);
				} else if (cur == null) {
					throw new IOException("no entry (dn and objectClass first)");
				} else if (key.equals("password")) {
					cur.password = text;
				} else {
					JCAttributeDef def = attrs.get(lc(key));
					if (def == null)
						throw new IOException("unknown attribute " + key);
					byte[] bin = null;
					if (rest.startsWith(":"))
						bin = Val.bytes(rest.substring(1).trim());
					else if (rest.startsWith("<")) {
						File x = new File(rest.substring(1).trim());
						bin = Files.readAllBytes((x.isAbsolute() ? x : new File(f.getAbsoluteFile().getParentFile(), x.getPath())).toPath());
					}
					Val v = new Val(def.name, def.syntax, bin != null && Val.binary(def.syntax) ? new String[] { Val.b64(bin) }
						: Val.parts(def.syntax, bin != null ? new String(bin, StandardCharsets.UTF_8) : text));
					int dp = Val.dnPart(def.syntax);
					if (dp >= 0 && dp < v.p.length)
						v.p[dp] = canon(v.p[dp], SLASH, null);
					v.op = 5;
					apply(cur.vals, v);
				}
			} catch (JCException e) {
				throw new IOException(f + ":" + no + ": " + e.getMessage());
			} catch (IOException | RuntimeException e) {
				throw new IOException(f + ":" + no + ": " + e.getMessage(), e);
			}
		}
	}

	/** Writes all entries, parents before children, in the data file format. */
	synchronized void save(File f) throws IOException
	{
		StringBuilder s = new StringBuilder("# directory content written by the directory stand-in\ntree: ");
		s.append(root.name).append("\n\n");
		List<Ent> c = new ArrayList<>();
		subtree(root, c);
		for (Ent e : c) {
			s.append("dn: ").append(canon(e)).append("\nobjectClass: ").append(e.cls).append('\n');
			if (e.password != null)
				s.append("password: ").append(e.password).append('\n');
			Set<String> auto = new HashSet<>();
			chain(e.cls, auto);
			for (Val v : e.vals) {
				if (v.attr.equals("Object Class") && auto.contains(v.p[0]) || v.attr.equals(e.naming) && v.p[0].equals(e.name))
					continue;
				String t = Val.binary(v.syntax) ? null : v.text();
				boolean plain = t != null && !t.startsWith(" ") && !t.startsWith(":") && !t.startsWith("<") && !t.endsWith(" ")
					&& t.chars().allMatch(ch -> ch >= 0x20 && ch != 0x7f);
				s.append(v.attr).append(plain ? ": " + t : ":: " + (t == null ? (v.p.length > 0 ? v.p[0] : "")
					: Val.b64(t.getBytes(StandardCharsets.UTF_8)))).append('\n');
			}
			s.append('\n');
		}
		Files.write(f.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
	}
}
