// Host stand-in: one directory event record in the host's binary layout (read by engine.event.DSEEventInfo).
package standin.host;

import java.util.Arrays;

/**
 * Builds one record: 15 int32 header fields, then the strings (UTF-16 units ending with a 0 unit, padded
 * to 4 bytes from the record start) and the value, all in the chosen byte order. Strings must be added
 * in the order class name, DN, association, then new DN or attribute name and value.
 */
final class EventRecord
{
	static final int ADD_OBJ = 4, DEL_OBJ = 5, MOVE = 6, RENAME = 8, ADD_VALUE = 9, DEL_VALUE = 10,
		FILTER_CHANGE = 12, DEL_ASSOC_VALUE = 14;
	static final int OBJTYPE = 1, OBJNAME = 2, APPID = 3, NEWNAME = 4, ATTRNAME = 5, ATTRVAL = 6;

	private final boolean lo;
	private final int[] hdr = new int[15];
	private byte[] b = new byte[256];
	private int n = 60;

	EventRecord(boolean lowToHigh, int action, long entryId, int assocState)
	{
		lo = lowToHigh;
		hdr[8] = action;
		hdr[9] = assocState;
		hdr[11] = (int) entryId;
	}

	/** Adds string s as header field f (nothing when s is null). */
	EventRecord str(int f, String s)
	{
		if (s != null) {
			hdr[f] = n;
			chars(s);
		}
		return this;
	}

	/**
	 * Adds the attribute name and a value of the given syntax. parts: the value's text parts (data
	 * file notation split at '#'); raw: the bytes of binary syntaxes (0, 9, 21).
	 */
	EventRecord value(String attr, int syntax, String[] parts, byte[] raw)
	{
		str(ATTRNAME, attr);
		hdr[ATTRVAL] = n;
		hdr[14] = syntax;
		int start = n;
		i32(0);		// length of the value, patched below
		switch (syntax) {
			case 1: case 20:
				i32(0);
				chars(parts[0]);
				break;
			case 2: case 3: case 4: case 5: case 10:
				chars(parts[0]);
				break;
			case 6: case 18:
				String[] items = parts[0].split("\\$");
				i32(items.length);
				i32(0);
				for (String s : items)
					chars(s);
				break;
			case 7:
				i32(parts[0].equalsIgnoreCase("TRUE") ? 1 : 0);
				break;
			case 8: case 22: case 24: case 27:
				i32((int) Long.parseLong(parts[0].trim()));
				break;
			case 0: case 9: case 21:
				byte[] v = raw.clone();
				if (!lo && v.length >= 8 && (attr.equalsIgnoreCase("Private Key") || attr.equalsIgnoreCase("CA Private Key"))) {
					swap(v, 0);
					swap(v, 4);
				}
				i32(v.length);
				i32(0);
				for (byte x : v)
					put(x);
				align();
				break;
			case 14:
				i32(Integer.parseInt(parts[0].trim()));
				i32(0);
				chars(parts[1]);
				break;
			case 15:
				String path = parts.length > 2 ? parts[2] : "";
				i32(Integer.parseInt(parts[1].trim()));
				i32(path.length());
				i32(0);
				i32(0);
				chars(parts[0]);
				if (path.length() != 0)
					chars(path);
				break;
			case 19:
				for (int i = 0; i < 3; i++)
					i32(Integer.parseInt(parts[i].trim()));
				break;
			case 25:
				i32(Integer.parseInt(parts[1].trim()));
				i32(Integer.parseInt(parts[2].trim()));
				i32(0);
				chars(parts[0]);
				break;
			default:
				throw new IllegalArgumentException(attr + ": syntax " + syntax + " not supported by the host stand-in");
		}
		int end = n;
		n = start;
		i32(end - start - 4);
		n = end;
		return this;
	}

	/** The finished record (its size in the first header field) with timestamp secs#count. */
	byte[] bytes(int secs, int count)
	{
		int end = n;
		hdr[0] = end;
		hdr[12] = secs;
		hdr[13] = count;
		n = 0;
		for (int h : hdr)
			i32(h);
		n = end;
		return Arrays.copyOf(b, end);
	}

	private static void swap(byte[] v, int i)
	{
		byte t = v[i];
		v[i] = v[i + 3];
		v[i + 3] = t;
		t = v[i + 1];
		v[i + 1] = v[i + 2];
		v[i + 2] = t;
	}

	private void chars(String s)
	{
		for (int i = 0; i <= s.length(); i++) {
			int c = i < s.length() ? s.charAt(i) : 0;
			put(lo ? c : c >> 8);
			put(lo ? c >> 8 : c);
		}
		align();
	}

	private void i32(int v)
	{
		for (int i = 0; i < 4; i++)
			put(v >> (lo ? 8 * i : 24 - 8 * i));
	}

	private void align()
	{
		while ((n & 3) != 0)
			put(0);
	}

	private void put(int x)
	{
		if (n == b.length)
			b = Arrays.copyOf(b, b.length * 2);
		b[n++] = (byte) x;
	}
}
