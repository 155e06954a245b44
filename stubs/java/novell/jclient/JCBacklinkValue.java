// Stand-in for the directory client library: a value of syntax 23 (payload kept as given; see Val).
package novell.jclient;

public class JCBacklinkValue extends JCValue
{
	private long remoteID;
	private String serverDN;

	public JCBacklinkValue()
	{
		syntax = 23;
	}

	public JCBacklinkValue(String attributeName, int operation, long flags, JCTimestamp ts, long remoteID, String serverDN)
	{
		super(attributeName, operation, flags, ts);
		syntax = 23;
		this.remoteID = remoteID;
		this.serverDN = serverDN;
	}

	public long getRemoteID()
	{
		return remoteID;
	}

	public void setRemoteID(long v)
	{
		remoteID = v;
	}

	public String getServerDN()
	{
		return serverDN;
	}

	public void setServerDN(String v)
	{
		serverDN = v;
	}
}
