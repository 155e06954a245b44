// Stand-in for the directory client library: base of the attribute value classes (one per syntax).
package novell.jclient;

import java.util.Arrays;

public abstract class JCValue
{
	public String attributeName;
	public int syntax;
	/** Modify operation (0 add attribute, 2 add value, 3 remove value, 5 overwrite, 6 clear attribute, 7 clear value) or search token. */
	public int operation;
	/** Bit 0x1: naming value. */
	public long flags;
	public JCTimestamp timestamp;

	protected JCValue()
	{
	}

	protected JCValue(String attributeName, int operation, long flags, JCTimestamp ts)
	{
		this.attributeName = attributeName;
		this.operation = operation;
		this.flags = flags;
		this.timestamp = ts;
	}

	/** The value as the data file writes it: "attribute: payload" (CacheWalker prints values so). */
	public String toString()
	{
		return attributeName + ": " + Val.of(this).text();
	}

	static String[] add(String[] a, String v)
	{
		int i = free(a);
		a = a == null ? new String[4] : i < a.length ? a : Arrays.copyOf(a, a.length * 2 + 1);
		a[i] = v;
		return a;
	}

	static byte[][] add(byte[][] a, byte[] v)
	{
		int i = free(a);
		a = a == null ? new byte[4][] : i < a.length ? a : Arrays.copyOf(a, a.length * 2 + 1);
		a[i] = v;
		return a;
	}

	private static int free(Object[] a)
	{
		int i = 0;
		while (a != null && i < a.length && a[i] != null)
			i++;
		return i;
	}
}
