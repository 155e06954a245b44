// Stand-in for the directory client library: a trustee (DN and rights) of a file or folder.
package novell.jclient;

public class NWFileTrustee
{
	final String dn;
	final short rights;

	public NWFileTrustee(String dn, short rights)
	{
		this.dn = dn;
		this.rights = rights;
	}
}
