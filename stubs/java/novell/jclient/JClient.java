// Stand-in for the directory client library's calls; each acts on the context's current entry.
package novell.jclient;

public final class JClient
{
	public static void initialize() throws JCException
	{
	}

	public static void cleanup()
	{
	}

	/** Fields selected by flags: 0x2 ID, 0x4 flags, 0x100 parent ID, 0x400 replica type, 0x800 base class, 0x2000 DN, 0x8000 parent DN. */
	public static JCEntryInfo getEntryInfo(JCContext c, int flags) throws JCException
	{
		return c.dir().info(c.id, flags, c.delims);
	}

	/**
	 * The values of the attributes f names (all when f or its names are null), attribute by attribute in
	 * the filter's order; infoType 0 gives one value per attribute. -603 when none of the named is present.
	 */
	public static JCValue[] readEntry(JCContext c, long infoType, JCReadFilter f) throws JCException
	{
		return values(c.dir().read(c.id, (int) infoType, f == null ? null : f.names, c.delims));
	}

	static JCValue[] values(Val[] v)
	{
		JCValue[] r = new JCValue[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = v[i].toJC();
		return r;
	}

	private static Val[] vals(JCValue[] v)
	{
		Val[] r = new Val[v == null ? 0 : v.length];
		for (int i = 0; i < r.length; i++)
			r[i] = Val.of(v[i]);
		return r;
	}

	/** Applies each value's operation in order, all or none. */
	public static void modifyEntry(JCContext c, JCValue[] vals) throws JCException
	{
		c.dir().modify(c.id, vals(vals), c.delims, c.base);
	}

	/** Creates the child rdn of the current entry with vals (which name its Object Class). */
	public static void createEntry(JCContext c, String rdn, JCValue[] vals) throws JCException
	{
		c.dir().create(c.id, rdn, vals(vals), c.delims, c.base);
	}

	public static void removeEntry(JCContext c) throws JCException
	{
		c.dir().remove(c.id);
	}

	public static void modifyRDN(JCContext c, String newRDN, boolean removeOld) throws JCException
	{
		c.dir().rename(c.id, newRDN, removeOld, c.delims);
	}

	/** Moves the current entry of c under the current entry of newParent, keeping its name. */
	public static void moveEntry(JCContext c, JCContext newParent, int flags, String newRDN) throws JCException
	{
		c.dir().move(c.id, newParent.id);
	}

	public static JCAttributeDef[] readAttributeDef(JCContext c, long infoType, String[] names) throws JCException
	{
		return c.dir().attributeDefs();
	}

	public static JCClassDef[] readClassDef(JCContext c, long infoType, String[] names) throws JCException
	{
		return c.dir().classDefs();
	}

	/** Mode 1 read (-602 when absent), 2 write (replaces the content at close). Returns the size. */
	public static long openStream(JCContext c, String attrName, int mode) throws JCException
	{
		return c.openStream(attrName, mode);
	}

	/** Returns the count copied, 0 at the end. */
	public static long readStream(JCContext c, long offset, long len, byte[] buf) throws JCException
	{
		return c.readStream(offset, len, buf);
	}

	public static long writeStream(JCContext c, long offset, long len, byte[] buf) throws JCException
	{
		return c.writeStream(offset, len, buf);
	}

	public static void closeStream(JCContext c) throws JCException
	{
		c.closeStream();
	}
}
