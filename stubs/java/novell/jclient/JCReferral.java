// Stand-in for the directory client library: a list of addresses a server can be reached at.
package novell.jclient;

public class JCReferral
{
	private final JCNetworkAddress[] addrs;

	public JCReferral(JCNetworkAddress[] addrs)
	{
		this.addrs = addrs == null ? new JCNetworkAddress[0] : addrs;
	}

	public JCNetworkAddress[] getReferral()
	{
		return addrs;
	}
}
