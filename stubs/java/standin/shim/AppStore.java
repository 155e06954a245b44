// Example shim: the connected application's data, a delimited text file (one record per object) kept
// through driver.DelimitedText, and the application's handling of XDS commands and queries.
package standin.shim;

import com.novell.nds.dirxml.driver.DelimitedText;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.xml.dom.DocumentFactory;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Records keyed by association (the application's object key), with the columns association, class,
 * name (the application DN) and one column per attribute; values of one attribute are joined by the
 * separator. The file has a header row and is rewritten after every change.
 */
final class AppStore implements XmlQueryProcessor
{
	private final File file;
	private final String sep;
	private final List<String> columns = new ArrayList<>(Arrays.asList("association", "class", "name"));
	private final Map<String, Map<String, String>> rows = new LinkedHashMap<>();
	private int next;

	AppStore(File file, String separator) throws IOException
	{
		this.file = file;
		this.sep = separator;
		if (!file.exists())
			return;
		Document d;
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			d = new DelimitedText(DelimitedText.FIELD_DELIMITER_COMMA, true).convertToXML(r);
		}
		columns.clear();
		for (Element h : kids(d.getDocumentElement(), "header"))
			for (Element f : kids(h, "field-name"))
				columns.add(f.getTextContent());
		for (Element rec : kids(d.getDocumentElement(), "record")) {
			Map<String, String> row = new LinkedHashMap<>();
			for (Element f : kids(rec, "field"))
				if (f.getTextContent().length() != 0)
					row.put(f.getAttribute("name"), f.getTextContent());
			String a = row.get("association");
			rows.put(a, row);
			if (a.startsWith("A"))
				next = Math.max(next, Integer.parseInt(a.substring(1)));
		}
	}

	private synchronized void save() throws IOException
	{
		Document d = DocumentFactory.newDocument();
		Element root = d.createElement(DelimitedText.ROOT_ELEMENT);
		d.appendChild(root);
		Element h = d.createElement(DelimitedText.HEADER_ELEMENT);
		root.appendChild(h);
		for (String c : columns)
			h.appendChild(d.createElement(DelimitedText.FIELD_NAME_ELEMENT)).appendChild(d.createTextNode(c));
		for (Map<String, String> row : rows.values()) {
			Element r = d.createElement(DelimitedText.RECORD_ELEMENT);
			root.appendChild(r);
			for (String c : columns) {
				Element f = d.createElement(DelimitedText.FIELD_ELEMENT);
				r.appendChild(f);
				if (row.containsKey(c))
					f.appendChild(d.createTextNode(row.get(c)));
			}
		}
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			new DelimitedText().convertFromXML(d, w);
		}
	}

	/**
	 * Applies the commands of an XDS document (add, modify, delete, rename, move, query) and returns the
	 * output document: add-association for new objects, instances for queries and a status per command.
	 */
	synchronized String execute(Document doc)
	{
		StringBuilder out = new StringBuilder("<nds dtdversion=\"1.0\"><output>");
		Element input = first(doc.getDocumentElement(), "input");
		for (Element c : kids(input == null ? doc.getDocumentElement() : input, null)) {
			String op = c.getNodeName(), id = c.getAttribute("event-id");
			try {
				String msg = apply(c, out);
				if (msg != null) {
					System.out.println("APP: " + msg);
					out.append("<status level=\"success\" event-id=\"").append(esc(id)).append("\"/>");
				}
			} catch (RuntimeException | IOException e) {
				System.out.println("APP: " + op + " failed: " + e.getMessage());
				out.append("<status level=\"error\" event-id=\"").append(esc(id)).append("\">")
					.append(esc(op + ": " + e.getMessage())).append("</status>");
			}
		}
		return out.append("</output></nds>").toString();
	}

	/** Applies one command; returns what was done (null for a query, whose answer is in out). */
	private String apply(Element c, StringBuilder out) throws IOException
	{
		String op = c.getNodeName(), assoc = text(first(c, "association"));
		if (op.equals("query")) {
			query(c, out);
			return null;
		}
		Map<String, String> row = rows.get(assoc);
		if (op.equals("add")) {
			if (assoc.length() == 0)
				assoc = "A" + ++next;
			if (rows.containsKey(assoc))
				throw new IllegalStateException("object " + assoc + " exists");
			row = new LinkedHashMap<>();
			row.put("association", assoc);
			row.put("class", c.getAttribute("class-name"));
			String dn = c.getAttribute("dest-dn");
			row.put("name", dn.length() != 0 ? dn : c.getAttribute("src-dn"));
			for (Element a : kids(c, "add-attr"))
				for (Element v : kids(a, "value"))
					addValue(row, a.getAttribute("attr-name"), v.getTextContent());
			rows.put(assoc, row);
			if (first(c, "association") == null)
				out.append("<add-association dest-dn=\"").append(esc(c.getAttribute("src-dn")))
					.append("\" dest-entry-id=\"").append(esc(c.getAttribute("src-entry-id")))
					.append("\" event-id=\"").append(esc(c.getAttribute("event-id"))).append("\">")
					.append(assoc).append("</add-association>");
			save();
			return "added " + assoc + " " + row.get("name");
		}
		if (row == null)
			throw new IllegalStateException("no object with association '" + assoc + "'");
		String name = row.get("name");
		if (op.equals("modify")) {
			for (Element m : kids(c, "modify-attr")) {
				String attr = m.getAttribute("attr-name");
				for (Element ch : kids(m, null)) {
					if (ch.getNodeName().equals("remove-all-values"))
						row.remove(attr);
					for (Element v : kids(ch, "value"))
						if (ch.getNodeName().equals("add-value"))
							addValue(row, attr, v.getTextContent());
						else if (ch.getNodeName().equals("remove-value"))
							removeValue(row, attr, v.getTextContent());
				}
			}
		} else if (op.equals("delete")) {
			rows.remove(assoc);
		} else if (op.equals("rename")) {
			// slash form (\people\x) or LDAP form (cn=x,ou=people): the first part gets the new name
			String n = text(first(c, "new-name"));
			int eq = name.indexOf('='), comma = name.indexOf(',');
			row.put("name", name.startsWith("\\") || eq < 0 ? name.substring(0, name.lastIndexOf('\\') + 1) + n
				: name.substring(0, eq + 1) + n + (comma < 0 ? "" : name.substring(comma)));
		} else if (op.equals("move")) {
			// slash-form names are flat: the application only notes the object's new container; an
			// LDAP-form name also takes the new parent
			Element p = first(c, "parent");
			row.remove("container");
			addValue(row, "container", p.getAttribute("src-dn"));
			if (!name.startsWith("\\") && name.indexOf(',') > 0)
				row.put("name", name.substring(0, name.indexOf(',') + 1) + p.getAttribute("src-dn"));
		} else if (!op.equals("sync")) // a sync changes nothing here: the engine merges the object
			throw new IllegalArgumentException("unsupported command");
		save();
		return op + " " + assoc + " " + row.get("name");
	}

	/** Instances for a query: by association, by class and attribute values, or the driver's identity. */
	private void query(Element q, StringBuilder out)
	{
		Element sc = first(q, "search-class");
		String cls = sc == null ? "" : sc.getAttribute("class-name"), assoc = text(first(q, "association"));
		if (cls.equals("__driver_identification_class__")) {
			out.append("<instance class-name=\"__driver_identification_class__\">")
				.append("<attr attr-name=\"driver-id\"><value type=\"string\">EXAMPLE-DELIMITED</value></attr>")
				.append("<attr attr-name=\"driver-version\"><value type=\"string\">1.0</value></attr>")
				.append("<attr attr-name=\"min-activation-version\"><value type=\"string\">1</value></attr></instance>");
			return;
		}
		List<Element> read = kids(q, "read-attr");
		rows:
		for (Map<String, String> row : rows.values()) {
			if (assoc.length() != 0 ? !assoc.equals(row.get("association"))
				: cls.length() != 0 && !cls.equalsIgnoreCase(row.get("class")))
				continue;
			for (Element sa : kids(q, "search-attr"))
				for (Element v : kids(sa, "value"))
					if (!values(row, sa.getAttribute("attr-name")).contains(v.getTextContent().toLowerCase(Locale.ROOT)))
						continue rows;
			out.append("<instance class-name=\"").append(esc(row.get("class"))).append("\" src-dn=\"")
				.append(esc(row.get("name"))).append("\"><association>").append(esc(row.get("association")))
				.append("</association>");
			for (String col : columns.subList(3, columns.size())) {
				boolean want = read.isEmpty();
				for (Element r : read)
					want |= r.getAttribute("attr-name").equalsIgnoreCase(col);
				if (want && row.containsKey(col)) {
					out.append("<attr attr-name=\"").append(esc(col)).append("\">");
					for (String v : row.get(col).split(java.util.regex.Pattern.quote(sep)))
						out.append("<value type=\"string\">").append(esc(v)).append("</value>");
					out.append("</attr>");
				}
			}
			out.append("</instance>");
		}
	}

	/** The query processor the engine's publisher-side rules use to look into the application. */
	public XmlDocument query(XmlDocument doc)
	{
		return new XmlDocument(execute(doc.getDocument()));
	}

	private Set<String> values(Map<String, String> row, String attr)
	{
		Set<String> s = new HashSet<>();
		for (Map.Entry<String, String> e : row.entrySet())
			if (e.getKey().equalsIgnoreCase(attr))
				for (String v : e.getValue().split(java.util.regex.Pattern.quote(sep)))
					s.add(v.toLowerCase(Locale.ROOT));
		return s;
	}

	private void addValue(Map<String, String> row, String attr, String v)
	{
		if (!columns.contains(attr))
			columns.add(attr);
		String old = row.get(attr);
		row.put(attr, old == null ? v : old + sep + v);
	}

	private void removeValue(Map<String, String> row, String attr, String v)
	{
		List<String> l = new ArrayList<>(Arrays.asList(row.getOrDefault(attr, "").split(java.util.regex.Pattern.quote(sep))));
		l.removeIf(x -> x.equalsIgnoreCase(v) || x.isEmpty());
		if (l.isEmpty())
			row.remove(attr);
		else
			row.put(attr, String.join(sep, l));
	}

	static List<Element> kids(Node parent, String name)
	{
		List<Element> l = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
				l.add((Element) n);
		return l;
	}

	static Element first(Node parent, String name)
	{
		List<Element> l = kids(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	static String text(Element e)
	{
		return e == null ? "" : e.getTextContent().trim();
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
