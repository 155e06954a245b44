package com.novell.nds.dirxml.engine;

import java.util.ArrayList;

import novell.jclient.JCClassnameValue;
import novell.jclient.JCContext;
import novell.jclient.JCEntryData;
import novell.jclient.JCEntryIterator;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCSearchExp;
import novell.jclient.JCSearchFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Node;

/**
 * Reads and writes the DirXML-Associations values of directory entries: path values whose volume
 * DN is the driver DN, volume path the association value and name space the association state
 * (NdsConstants.ASSOCIATION_*). The context passed in is never moved; each call works on a
 * duplicate.
 */
public class Association
{
	private static final char[] SLASH = NdsConstants.DCLIENT_SLASH_DELIM.toCharArray();

	private static final String[] ATTRS = { VRSchema.ASSOCIATIONS };

	/**
	 * The entries holding association assoc for the driver, each with its association value and
	 * state set; null when there are none.
	 */
	public static Entry[] lookupEntry(JCContext c, String driverDN, String assoc)
		throws VRDException
	{
		JCContext ctx = null;
		ArrayList found = new ArrayList();
		try {
			ctx = c.duplicate();
			// search the whole tree from its root, e.g. "\TREE"
			ctx.nameToID(1, NdsConstants.SLASH_DELIM_CHAR
				+ new XdsDN(driverDN, SLASH).getComponent(0).value);
			JCSearchFilter filter = new JCSearchFilter(2, 6L, 1L, -1L, 10246L, 1L,
				new JCReadFilter(false, null, ATTRS),
				new JCSearchExp(new JCClassnameValue("Object Class", 17, 0L, new JCTimestamp(), "*")));
			JCEntryIterator it = ctx.createIterator(filter);
			try {
				for (JCEntryData d = it.current(); d != null; d = it.next(0)) {
					JCPathValue[] values = driverValues(d.attributeValues, driverDN, assoc);
					if (values.length != 0) {
						Entry e = new Entry(d.entryInfo.getEntryDN(), d.entryInfo.getEntryID());
						e.setAssociationValue(values[0].getVolumePath());
						e.setAssociationState(values[0].getNameSpace());
						found.add(e);
					}
				}
			}
			finally {
				it.close();
			}
		}
		catch (Exception e) {
			throw wrap(e);
		}
		finally {
			if (ctx != null)
				ctx.free();
		}
		return found.isEmpty() ? null : (Entry[]) found.toArray(new Entry[found.size()]);
	}

	/**
	 * Writes (newVal, state) for the driver on entry e, removing the driver's value oldVal; unless
	 * keepOthers, every other value of the driver on e is removed as well (one association per
	 * driver, e.g. the pending "" value written before matching).
	 */
	public static void modifyEntryAssociation(JCContext c, String driverDN, Entry e,
		String oldVal, String newVal, int state, boolean keepOthers)
		throws VRDException
	{
		JCContext ctx = null;
		try {
			ctx = c.duplicate();
			e.goTo(ctx);
			writeValues(ctx, driverDN, keepOthers ? oldVal : null, newVal, state);
		}
		catch (Exception ex) {
			throw wrap(ex);
		}
		finally {
			if (ctx != null)
				ctx.free();
		}
	}

	/**
	 * On every entry associated by oldVal replaces it with (newVal, state); a null newVal removes
	 * the association.
	 */
	public static void modifyAssociation(JCContext c, String driverDN, String oldVal,
		String newVal, int state)
		throws VRDException
	{
		Entry[] entries = lookupEntry(c, driverDN, oldVal);
		if (entries == null)
			return;
		JCContext ctx = null;
		try {
			ctx = c.duplicate();
			for (int i = 0; i < entries.length; i++) {
				entries[i].goTo(ctx);
				writeValues(ctx, driverDN, oldVal, newVal, state);
			}
		}
		catch (Exception ex) {
			throw wrap(ex);
		}
		finally {
			if (ctx != null)
				ctx.free();
		}
	}

	/**
	 * The driver's association values (JCPathValue) on entry e, only those equal to assoc unless
	 * it is null; null when there are none.
	 */
	public static JCValue[] getAssociations(JCContext c, String driverDN, Entry e, String assoc)
		throws VRDException
	{
		JCContext ctx = null;
		try {
			ctx = c.duplicate();
			e.goTo(ctx);
			JCPathValue[] values = driverValues(read(ctx), driverDN, assoc);
			return values.length == 0 ? null : values;
		}
		catch (Exception ex) {
			throw wrap(ex);
		}
		finally {
			if (ctx != null)
				ctx.free();
		}
	}

	/**
	 * Appends an association element per driver value on e to parent and sets curDN[0] to e's
	 * current DN.
	 */
	public static void getAssociationElements(JCContext c, String driverDN, Entry e, Node parent,
		String[] curDN)
		throws VRDException
	{
		JCContext ctx = null;
		try {
			ctx = c.duplicate();
			e.goTo(ctx);
			JCPathValue[] values = driverValues(read(ctx), driverDN, null);
			for (int i = 0; i < values.length; i++) {
				parent.appendChild(NdsDtd.createAssociationElement(parent.getOwnerDocument(),
					values[i].getVolumePath(), values[i].getNameSpace()));
			}
			curDN[0] = ctx.standardizeDN(JClient.getEntryInfo(ctx, 8192).getEntryDN(), null);
		}
		catch (Exception ex) {
			throw wrap(ex);
		}
		finally {
			if (ctx != null)
				ctx.free();
		}
	}

	private static VRDException wrap(Exception e)
	{
		if (e instanceof VRDException)
			return (VRDException) e;
		if (e instanceof JCException)
			return new VRDException((JCException) e);
		return new VRDException(e);
	}

	/**
	 * DirXML-Associations of the current entry; none (-602/-603) gives null.
	 */
	private static JCValue[] read(JCContext ctx)
		throws JCException
	{
		try {
			return JClient.readEntry(ctx, 1L, new JCReadFilter(false, null, ATTRS));
		}
		catch (JCException e) {
			if (e.getErrorCode() == -602 || e.getErrorCode() == -603)
				return null;
			throw e;
		}
	}

	/**
	 * On the current entry: removes the driver's values equal to oldVal (all of them if oldVal is
	 * null) and adds (newVal, state) unless newVal is null.
	 */
	private static void writeValues(JCContext ctx, String driverDN, String oldVal,
		String newVal, int state)
		throws JCException
	{
		JCPathValue[] old = driverValues(read(ctx), driverDN, oldVal);
		ArrayList mods = new ArrayList();
		for (int i = 0; i < old.length; i++) {
			old[i].operation = NdsConstants.DSV_CLEAR_VALUE;
			mods.add(old[i]);
		}
		if (newVal != null)
			mods.add(new JCPathValue(VRSchema.ASSOCIATIONS, NdsConstants.DSV_OVERWRITE_VALUE, 0L,
				new JCTimestamp(), driverDN, newVal, state));
		if (!mods.isEmpty())
			JClient.modifyEntry(ctx, (JCValue[]) mods.toArray(new JCValue[mods.size()]));
	}

	/**
	 * The association values of driverDN among values (with value assoc unless it is null).
	 */
	private static JCPathValue[] driverValues(JCValue[] values, String driverDN, String assoc)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] instanceof JCPathValue
				&& VRSchema.ASSOCIATIONS.equalsIgnoreCase(values[i].attributeName)) {
				JCPathValue p = (JCPathValue) values[i];
				if (sameDriver(p.getVolumeDN(), driverDN)
					&& (assoc == null || assoc.equals(p.getVolumePath())))
					list.add(p);
			}
		}
		return (JCPathValue[]) list.toArray(new JCPathValue[list.size()]);
	}

	/**
	 * Compares a stored volume DN with the driver DN ignoring case and types; the volume DN may
	 * lack the tree name (as NDSReader accepts).
	 */
	private static boolean sameDriver(String volumeDN, String driverDN)
	{
		if (volumeDN == null)
			return false;
		if (volumeDN.equalsIgnoreCase(driverDN))
			return true;
		XdsDN v = new XdsDN(volumeDN, SLASH);
		XdsDN d = new XdsDN(driverDN, SLASH);
		int skip = d.getComponentCount() - v.getComponentCount();
		if (skip < 0 || skip > 1 || v.getComponentCount() == 0)
			return false;
		for (int i = 0; i < v.getComponentCount(); i++) {
			if (!v.getComponent(i).value.equalsIgnoreCase(d.getComponent(i + skip).value))
				return false;
		}
		return true;
	}
}
