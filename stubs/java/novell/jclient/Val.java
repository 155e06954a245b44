// Stand-in only: an attribute value as the in-memory directory keeps and sends it (payload as text parts).
package novell.jclient;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * One attribute value: name, syntax, operation, flags, timestamp and the payload as text parts
 * (binary payloads in base64). Parts per syntax, in the order the data file joins them with '#':
 * 0, 9, 21 [base64]; 1 [dn]; 2-5, 10, 20 [string]; 6, 18 [items...] (joined with '$');
 * 7 [TRUE|FALSE]; 8, 22, 24, 27 [decimal]; 11 [number, bitCount, base64 bits]; 12 [type, base64];
 * 13 [base64 items...] (joined with '$'); 14 [type, address]; 15 [volumeDN, nameSpace, path];
 * 16 [serverDN, type, number, rootID, addrType:base64...]; 17 [protectedAttr, trusteeDN, privileges];
 * 19 [seconds, replica, event]; 23 [remoteID, serverDN]; 25 [dn, level, interval]; 26 [dn, amount].
 */
final class Val implements Serializable
{
	String attr;
	int syntax, op;
	long flags, secs;
	int rep, evt;
	String[] p;

	Val(String attr, int syntax, String... p)
	{
		this.attr = attr;
		this.syntax = syntax;
		this.p = p;
	}

	Val copy()
	{
		Val v = new Val(attr, syntax, p.clone());
		v.op = op;
		v.flags = flags;
		v.secs = secs;
		v.rep = rep;
		v.evt = evt;
		return v;
	}

	/** Index of the part that is a DN, -1 if none. */
	static int dnPart(int syntax)
	{
		switch (syntax) {
			case 1: case 15: case 16: case 25: case 26: return 0;
			case 17: case 23: return 1;
			default: return -1;
		}
	}

	/** Number of '#'-joined parts (the last takes the rest); 0 for lists and replica pointers. */
	static int count(int syntax)
	{
		switch (syntax) {
			case 6: case 13: case 16: case 18: return 0;
			case 12: case 14: case 23: case 26: return 2;
			case 11: case 15: case 17: case 19: case 25: return 3;
			default: return 1;
		}
	}

	static boolean binary(int syntax)
	{
		return syntax == 0 || syntax == 9 || syntax == 21;
	}

	/** Case-ignore payloads. */
	static boolean ignoreCase(int syntax)
	{
		return syntax == 3 || syntax == 4 || syntax == 5 || syntax == 6 || syntax == 14 || syntax == 18 || syntax == 20;
	}

	/** Same payload (DN parts are compared ignoring case). */
	boolean same(Val o)
	{
		if (o.p.length != p.length)
			return false;
		int dn = dnPart(syntax);
		for (int i = 0; i < p.length; i++)
			if (!(i == dn || ignoreCase(syntax) ? p[i].equalsIgnoreCase(o.p[i]) : p[i].equals(o.p[i])))
				return false;
		return true;
	}

	// ---- text form (data file) ------------------------------------------------------------

	String text()
	{
		if (syntax == 13)
			return String.join("$", p);
		if (count(syntax) == 0 && syntax != 16) {
			StringJoiner j = new StringJoiner("$");
			for (String s : p)
				j.add(s.replace("\\", "\\\\").replace("$", "\\$"));
			return j.toString();
		}
		return String.join("#", p);
	}

	static String[] parts(int syntax, String t)
	{
		if (binary(syntax))
			return new String[] { b64(t.getBytes(StandardCharsets.UTF_8)) };
		if (syntax == 13)
			return t.isEmpty() ? new String[0] : t.split("\\$");
		if (syntax == 16)
			return t.split("#", -1);
		if (count(syntax) == 0) {
			List<String> l = new ArrayList<>();
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < t.length(); i++) {
				char c = t.charAt(i);
				if (c == '\\' && i + 1 < t.length())
					b.append(t.charAt(++i));
				else if (c == '$') {
					l.add(b.toString());
					b.setLength(0);
				} else
					b.append(c);
			}
			if (!t.isEmpty())
				l.add(b.toString());
			return l.toArray(new String[0]);
		}
		String[] r = t.split("#", count(syntax));
		if (r.length < count(syntax)) {
			r = Arrays.copyOf(r, count(syntax));
			for (int i = 0; i < r.length; i++)
				if (r[i] == null)
					r[i] = "0";
		}
		if (syntax == 7)
			r[0] = r[0].trim().equalsIgnoreCase("true") || r[0].trim().equals("1") ? "TRUE" : "FALSE";
		return r;
	}

	static String b64(byte[] b)
	{
		return Base64.getEncoder().encodeToString(b == null ? new byte[0] : b);
	}

	static byte[] bytes(String s)
	{
		return Base64.getMimeDecoder().decode(s == null ? "" : s);
	}

	private static String s(Object o)
	{
		return o == null ? "" : o.toString();
	}

	private static int i(String s)
	{
		return (int) l(s);
	}

	private static long l(String s)
	{
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String[] items(String[] a)
	{
		List<String> l = new ArrayList<>();
		for (int k = 0; a != null && k < a.length && a[k] != null; k++)
			l.add(a[k]);
		return l.toArray(new String[0]);
	}

	// ---- conversion from / to the value classes ----------------------------------------------

	/** The payload of a value of any JC*Value class (or subclass); a null timestamp gives secs -1. */
	static Val of(JCValue v)
	{
		int s;
		String[] p;
		if (v instanceof JCUnknownValue x) { s = x.syntax == 9 ? 9 : 0; p = new String[] { b64(x.getData()) }; }
		else if (v instanceof JCDistnameValue x) { s = 1; p = new String[] { s(x.getDistname()) }; }
		else if (v instanceof JCCEstringValue x) { s = 2; p = new String[] { s(x.getString()) }; }
		else if (v instanceof JCCIstringValue x) { s = 3; p = new String[] { s(x.getString()) }; }
		else if (v instanceof JCPRstringValue x) { s = 4; p = new String[] { s(x.getString()) }; }
		else if (v instanceof JCNUstringValue x) { s = 5; p = new String[] { s(x.getString()) }; }
		else if (v instanceof JCCIlistValue x) { s = 6; p = items(x.getStrings()); }
		else if (v instanceof JCBooleanValue x) { s = 7; p = new String[] { x.getState() ? "TRUE" : "FALSE" }; }
		else if (v instanceof JCIntegerValue x) { s = 8; p = new String[] { s(x.getInteger()) }; }
		else if (v instanceof JCOctetstringValue x) { s = 9; p = new String[] { b64(x.getOctets()) }; }
		else if (v instanceof JCTelnumberValue x) { s = 10; p = new String[] { s(x.getTelnumber()) }; }
		else if (v instanceof JCFaxnumberValue x) { s = 11; p = new String[] { s(x.getTelephoneNumber()), s(x.getBitCount()), b64(x.getBitString()) }; }
		else if (v instanceof JCNetaddressValue x) {
			s = 12;
			JCNetworkAddress a = x.getAddress();
			p = new String[] { s(a == null ? 0 : a.getType()), b64(a == null ? null : a.getAddress()) };
		}
		else if (v instanceof JCOctetlistValue x) {
			s = 13;
			List<String> l = new ArrayList<>();
			byte[][] a = x.getOctetstrings();
			for (int k = 0; a != null && k < a.length && a[k] != null; k++)
				l.add(b64(a[k]));
			p = l.toArray(new String[0]);
		}
		else if (v instanceof JCEmailValue x) { s = 14; p = new String[] { s(x.getType()), s(x.getAddress()) }; }
		else if (v instanceof JCPathValue x) { s = 15; p = new String[] { s(x.getVolumeDN()), s(x.getNameSpace()), s(x.getVolumePath()) }; }
		else if (v instanceof JCReplicapointerValue x) {
			s = 16;
			List<String> l = new ArrayList<>(List.of(s(x.getServerDN()), s(x.getReplicaType()), s(x.getReplicaNumber()), s(x.getRootID())));
			if (x.getReferral() != null)
				for (JCNetworkAddress a : x.getReferral().getReferral())
					l.add(a.getType() + ":" + b64(a.getAddress()));
			p = l.toArray(new String[0]);
		}
		else if (v instanceof JCAclValue x) { s = 17; p = new String[] { s(x.getAttributeName()), s(x.getTrusteeDN()), s(x.getPrivileges()) }; }
		else if (v instanceof JCPostaladdressValue x) { s = 18; p = items(x.getAddresses()); }
		else if (v instanceof JCTimestampValue x) { s = 19; p = new String[] { s(x.getSeconds()), s(x.getReplica()), s(x.getEventID()) }; }
		else if (v instanceof JCClassnameValue x) { s = 20; p = new String[] { s(x.getClassname()) }; }
		else if (v instanceof JCStreamValue) { s = 21; p = new String[0]; }
		else if (v instanceof JCCounterValue x) { s = 22; p = new String[] { s(x.getCounter()) }; }
		else if (v instanceof JCBacklinkValue x) { s = 23; p = new String[] { s(x.getRemoteID()), s(x.getServerDN()) }; }
		else if (v instanceof JCTimeValue x) { s = 24; p = new String[] { s(x.getTime()) }; }
		else if (v instanceof JCTypednameValue x) { s = 25; p = new String[] { s(x.getEntryDN()), s(x.getLevel()), s(x.getInterval()) }; }
		else if (v instanceof JCHoldValue x) { s = 26; p = new String[] { s(x.getEntryDN()), s(x.getAmount()) }; }
		else if (v instanceof JCIntervalValue x) { s = 27; p = new String[] { s(x.getInterval()) }; }
		else { s = v.syntax; p = new String[0]; }
		Val r = new Val(v.attributeName, s, p);
		r.op = v.operation;
		r.flags = v.flags;
		r.secs = v.timestamp == null || v.timestamp.seconds == null ? -1 : v.timestamp.seconds.getTime() / 1000;
		if (v.timestamp != null) {
			r.rep = v.timestamp.replica;
			r.evt = v.timestamp.event;
		}
		return r;
	}

	/** The value as an instance of its syntax's class. */
	JCValue toJC()
	{
		JCTimestamp ts = new JCTimestamp(new Date(secs * 1000), rep, evt);
		String a = attr;
		long f = flags;
		String p0 = p.length > 0 ? p[0] : "";
		switch (syntax) {
			case 1: return new JCDistnameValue(a, op, f, ts, p0);
			case 2: return new JCCEstringValue(a, op, f, ts, p0);
			case 3: return new JCCIstringValue(a, op, f, ts, p0);
			case 4: return new JCPRstringValue(a, op, f, ts, p0);
			case 5: return new JCNUstringValue(a, op, f, ts, p0);
			case 6: return new JCCIlistValue(a, op, f, ts, p.clone());
			case 7: return new JCBooleanValue(a, op, f, ts, "TRUE".equals(p0));
			case 8: return new JCIntegerValue(a, op, f, ts, l(p0));
			case 9: return new JCOctetstringValue(a, op, f, ts, bytes(p0));
			case 10: return new JCTelnumberValue(a, op, f, ts, p0);
			case 11: return new JCFaxnumberValue(a, op, f, ts, p0, i(p[1]), bytes(p[2]));
			case 12: return new JCNetaddressValue(a, op, f, ts, new JCNetworkAddress(i(p0), bytes(p[1])));
			case 13: {
				byte[][] b = new byte[p.length][];
				for (int k = 0; k < p.length; k++)
					b[k] = bytes(p[k]);
				return new JCOctetlistValue(a, op, f, ts, b);
			}
			case 14: return new JCEmailValue(a, op, f, ts, p[1], i(p0));
			case 15: return new JCPathValue(a, op, f, ts, p0, p[2], i(p[1]));
			case 16: {
				JCNetworkAddress[] n = new JCNetworkAddress[Math.max(0, p.length - 4)];
				for (int k = 0; k < n.length; k++) {
					String[] t = p[k + 4].split(":", 2);
					n[k] = new JCNetworkAddress(i(t[0]), bytes(t.length > 1 ? t[1] : ""));
				}
				return new JCReplicapointerValue(a, op, f, ts, p0, i(p[1]), i(p[2]), i(p[3]), new JCReferral(n));
			}
			case 17: return new JCAclValue(a, op, f, ts, p0, p[1], l(p[2]));
			case 18: return new JCPostaladdressValue(a, op, f, ts, p.clone());
			case 19: return new JCTimestampValue(a, op, f, ts, l(p0), i(p[2]), i(p[1]));
			case 20: return new JCClassnameValue(a, op, f, ts, p0);
			case 21: return new JCStreamValue(a, op, f, ts);
			case 22: return new JCCounterValue(a, op, f, ts, i(p0));
			case 23: return new JCBacklinkValue(a, op, f, ts, l(p0), p[1]);
			case 24: return new JCTimeValue(a, op, f, ts, l(p0));
			case 25: return new JCTypednameValue(a, op, f, ts, p0, i(p[1]), i(p[2]));
			case 26: return new JCHoldValue(a, op, f, ts, i(p[1]), p0);
			case 27: return new JCIntervalValue(a, op, f, ts, l(p0));
			default: return new JCUnknownValue(a, op, f, ts, bytes(p0));
		}
	}
}
