package com.novell.nds.dirxml.engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A DN parsed with a delimiter set (the strings of NdsConstants.DCLIENT_*_DELIM): [0] '1' for typed
 * output, [3] component separator, [4] multi-valued RDN separator, [5] type/value separator,
 * [6] wildcard, [7] escape, [8..] more characters to escape. Sets whose [2] differs from [3] (slash
 * forms) run root first; the others (dot, ldap) run leaf first. Components are kept root first,
 * typed or not as given; [0] only governs output. Errors are unchecked.
 */
public class XdsDN
{
	/**
	 * One naming value; next is the next value of a multi-valued RDN.
	 */
	public static class DNComponent
	{
		public String type;
		public String value;
		public DNComponent next;

		DNComponent(String type, String value)
		{
			this.type = type;
			this.value = value;
		}
	}

	/** Root first: index 0 is the topmost component (the tree name if present). */
	private ArrayList components = new ArrayList();

	/**
	 * Written from the tree down: a leading separator in slash forms, a trailing one in dot forms
	 * ("CN.OU.O.TREE."). Kept on output; a DN without it is relative (e.g. after removeTreeName).
	 */
	private boolean rooted;

	public XdsDN(String dn, char[] delims)
	{
		boolean leafFirst = delims[2] == delims[3];
		boolean ldap = delims[3] == ',';
		ArrayList comps = new ArrayList();
		DNComponent first = null, last = null;
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream hex = new ByteArrayOutputStream();
		String type = null;
		int keep = 0;	// length of sb that trimming must keep (escaped chars)
		int firstSep = -1, lastSep = -1;
		int len = dn.length();

		for (int i = 0; i <= len; i++) {
			char c = (i < len) ? dn.charAt(i) : delims[3];

			if (i < len && c == delims[7] && i + 1 < len) {
				// ldap escapes may be hex pairs of UTF-8 bytes
				if (ldap && i + 2 < len && isHex(dn.charAt(i + 1)) && isHex(dn.charAt(i + 2))) {
					hex.write(Integer.parseInt(dn.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				}
				flush(hex, sb);
				sb.append(dn.charAt(++i));
				keep = sb.length();
				continue;
			}
			if (flush(hex, sb))
				keep = sb.length();
			if (c == delims[5] && type == null) {
				type = sb.toString().trim();
				sb.setLength(0);
				keep = 0;
			}
			else if (c == delims[4] || c == delims[3]) {
				String value = ldap ? trim(sb, keep) : sb.toString();
				sb.setLength(0);
				keep = 0;
				if (type != null || value.length() != 0 || first != null) {
					DNComponent dc = new DNComponent(type, value);
					if (first == null)
						first = dc;
					else
						last.next = dc;
					last = dc;
				}
				type = null;
				if (c == delims[3]) {
					// empty components (leading/trailing separators) are dropped
					if (first != null)
						comps.add(first);
					first = last = null;
					if (i < len)
						lastSep = i;
					if (firstSep < 0)
						firstSep = i;
				}
			}
			else if (!(ldap && c == ' ' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		rooted = !comps.isEmpty() && !ldap && (leafFirst ? lastSep == len - 1 : firstSep == 0);
		if (leafFirst) {
			for (int i = comps.size() - 1; i >= 0; i--)
				components.add(comps.get(i));
		}
		else {
			components = comps;
		}
	}

	/**
	 * Deep copy.
	 */
	public XdsDN(XdsDN other)
	{
		rooted = other.rooted;
		for (int i = 0; i < other.components.size(); i++) {
			DNComponent copy = null, last = null;
			for (DNComponent c = other.getComponent(i); c != null; c = c.next) {
				DNComponent dc = new DNComponent(c.type, c.value);
				if (copy == null)
					copy = dc;
				else
					last.next = dc;
				last = dc;
			}
			components.add(copy);
		}
	}

	private static boolean isHex(char c)
	{
		return Character.digit(c, 16) >= 0;
	}

	private static boolean flush(ByteArrayOutputStream hex, StringBuffer sb)
	{
		if (hex.size() == 0)
			return false;
		sb.append(new String(hex.toByteArray(), StandardCharsets.UTF_8));
		hex.reset();
		return true;
	}

	private static String trim(StringBuffer sb, int keep)
	{
		int end = sb.length();
		while (end > keep && sb.charAt(end - 1) == ' ')
			end--;
		return sb.substring(0, end);
	}

	public int getComponentCount()
	{
		return components.size();
	}

	public DNComponent getComponent(int i)
	{
		return (DNComponent) components.get(i);
	}

	/**
	 * True if the first component is the tree: typed "T", or equal to the tree name of this thread
	 * group's driver; with no driver, if the DN is rooted.
	 */
	public boolean hasTreeName()
	{
		if (components.isEmpty())
			return false;
		DNComponent c = getComponent(0);
		if (c.type != null)
			return c.type.equalsIgnoreCase("T");
		ConfigAbstraction registry = (ConfigAbstraction) ThreadGroupVars.get("registry");
		if (registry == null)
			return rooted;
		return c.next == null && c.value.equalsIgnoreCase(registry.getTreeName());
	}

	/**
	 * Drops the first (tree) component; the rest is relative to the tree.
	 */
	public void removeTreeName()
	{
		if (!components.isEmpty())
			components.remove(0);
		rooted = false;
	}

	/**
	 * True if the components of prefix equal the leading components of this DN, ignoring case
	 * (types are compared only where both have one).
	 */
	public boolean hasAncestor(XdsDN prefix)
	{
		if (prefix.getComponentCount() > getComponentCount())
			return false;
		for (int i = 0; i < prefix.getComponentCount(); i++) {
			DNComponent a = getComponent(i), b = prefix.getComponent(i);
			for (; a != null && b != null; a = a.next, b = b.next) {
				if (!a.value.equalsIgnoreCase(b.value)
					|| (a.type != null && b.type != null && !a.type.equalsIgnoreCase(b.type)))
					return false;
			}
			if (a != b)
				return false;
		}
		return true;
	}

	/**
	 * The leaf naming value(s), without types, escaped for delims.
	 */
	public String getName(char[] delims)
	{
		StringBuffer sb = new StringBuffer();
		if (!components.isEmpty())
			appendComponent(sb, getComponent(components.size() - 1), delims, false);
		return sb.toString();
	}

	/**
	 * The whole DN in the format of delims.
	 */
	public String getDN(char[] delims)
	{
		if (components.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer();
		if (rooted && delims[2] != delims[3])
			sb.append(delims[3]);
		append(sb, 0, components.size(), delims);
		if (rooted && delims[2] == delims[3] && delims[3] != ',')
			sb.append(delims[3]);
		return sb.toString();
	}

	/**
	 * The last n components as a relative DN (no root separator).
	 */
	public String getRDN(char[] delims, int n)
	{
		StringBuffer sb = new StringBuffer();
		append(sb, Math.max(0, components.size() - n), components.size(), delims);
		return sb.toString();
	}

	/**
	 * { parent DN, leaf RDN }; the parent is "" for a single component.
	 */
	public String[] split(char[] delims)
	{
		String[] result = { "", getRDN(delims, 1) };
		if (components.size() > 1) {
			XdsDN parent = new XdsDN(this);
			parent.components.remove(components.size() - 1);
			result[0] = parent.getDN(delims);
		}
		return result;
	}

	private void append(StringBuffer sb, int from, int to, char[] delims)
	{
		boolean typed = delims[0] == '1';
		if (delims[2] != delims[3]) {
			for (int i = from; i < to; i++) {
				if (i > from)
					sb.append(delims[3]);
				appendComponent(sb, getComponent(i), delims, typed);
			}
		}
		else {
			for (int i = to - 1; i >= from; i--) {
				appendComponent(sb, getComponent(i), delims, typed);
				if (i > from)
					sb.append(delims[3]);
			}
		}
	}

	/**
	 * Escapes the structural characters of delims ([3], [4], [5], [7] and [8..]) in value, and in
	 * ldap form a leading or trailing space.
	 */
	public static String quote(String value, char[] delims)
	{
		StringBuffer sb = new StringBuffer(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			boolean esc = c == ' ' && delims[3] == ',' && (i == 0 || i == value.length() - 1);
			for (int j = 3; j < delims.length && !esc; j++)
				esc = j != 6 && c == delims[j];
			if (esc)
				sb.append(delims[7]);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * At least 8 characters, [0] and [1] '0' or '1', and distinct separator, multi-value,
	 * type, wildcard and escape characters.
	 */
	public static boolean validateDelims(char[] delims)
	{
		if (delims == null || delims.length < 8)
			return false;
		if ((delims[0] != '0' && delims[0] != '1') || (delims[1] != '0' && delims[1] != '1'))
			return false;
		for (int i = 3; i < 8; i++) {
			for (int j = i + 1; j < 8; j++) {
				if (delims[i] == delims[j])
					return false;
			}
		}
		return true;
	}

	/**
	 * Appends one RDN (with its further values) to sb; types are written only if typed and known.
	 */
	public static void appendComponent(StringBuffer sb, DNComponent c, char[] delims, boolean typed)
	{
		for (DNComponent p = c; p != null; p = p.next) {
			if (p != c)
				sb.append(delims[4]);
			if (typed && p.type != null && p.type.length() != 0)
				sb.append(quote(p.type, delims)).append(delims[5]);
			sb.append(quote(p.value, delims));
		}
	}
}
