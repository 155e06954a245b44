// Stand-in for the directory client library: information about an entry; only the requested fields are filled.
package novell.jclient;

public class JCEntryInfo implements java.io.Serializable
{
	/** getEntryInfo flag bits of the fields filled in. */
	final int mask;
	final String dn, baseClass, parentDN;
	final long id, parentID;
	final int entryFlags;

	JCEntryInfo(int mask, String dn, long id, int entryFlags, String baseClass, String parentDN, long parentID)
	{
		this.mask = mask;
		this.dn = dn;
		this.id = id;
		this.entryFlags = entryFlags;
		this.baseClass = baseClass;
		this.parentDN = parentDN;
		this.parentID = parentID;
	}

	private void need(int bit) throws JCEntryInfoEmptyFieldException
	{
		if ((mask & bit) == 0)
			throw new JCEntryInfoEmptyFieldException();
	}

	public String getEntryDN() throws JCEntryInfoEmptyFieldException
	{
		need(0x2000);
		return dn;
	}

	public long getEntryID() throws JCEntryInfoEmptyFieldException
	{
		need(0x2);
		return id;
	}

	/** Bit 0x1: alias entry. */
	public int getEntryFlags() throws JCEntryInfoEmptyFieldException
	{
		need(0x4);
		return entryFlags;
	}

	public String getBaseClass() throws JCEntryInfoEmptyFieldException
	{
		need(0x800);
		return baseClass;
	}

	public String getParentDN() throws JCEntryInfoEmptyFieldException
	{
		need(0x8000);
		return parentDN;
	}

	public long getParentID() throws JCEntryInfoEmptyFieldException
	{
		need(0x100);
		return parentID;
	}

	/** Always 0 (master): the directory has one replica. */
	public int getReplicaType() throws JCEntryInfoEmptyFieldException
	{
		need(0x400);
		return 0;
	}
}
