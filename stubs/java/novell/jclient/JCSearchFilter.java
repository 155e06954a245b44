// Stand-in for the directory client library: a search (scope, expression, what to return per hit).
package novell.jclient;

public class JCSearchFilter
{
	/** 0 = the entry, 1 = its children, 2 = its subtree. */
	public int scope;
	public long entryFlags;
	public long valueInfoType;
	public JCReadFilter rfilter;
	final JCSearchExp exp;

	/** p2..p4 (search flags, nodes, size limit) are kept by no one. */
	public JCSearchFilter(int scope, long p2, long p3, long p4, long entryFlags, long valueInfoType, JCReadFilter rf, JCSearchExp exp)
	{
		this.scope = scope;
		this.entryFlags = entryFlags;
		this.valueInfoType = valueInfoType;
		this.rfilter = rf;
		this.exp = exp;
	}
}
