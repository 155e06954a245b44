// Stand-in for the directory client library: a disk space limit (in 4 KB blocks) of a user on a volume.
package novell.jclient;

public class NWFileRestriction
{
	final String dn;
	final int limit;

	public NWFileRestriction(String dn, int limit)
	{
		this.dn = dn;
		this.limit = limit;
	}
}
