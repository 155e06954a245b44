// Stand-in for the directory client library: a value of syntax 12 (payload kept as given; see Val).
package novell.jclient;

public class JCNetaddressValue extends JCValue
{
	private JCNetworkAddress address;

	public JCNetaddressValue()
	{
		syntax = 12;
	}

	public JCNetaddressValue(String attributeName, int operation, long flags, JCTimestamp ts, JCNetworkAddress address)
	{
		super(attributeName, operation, flags, ts);
		syntax = 12;
		this.address = address;
	}

	public JCNetworkAddress getAddress()
	{
		return address;
	}

	public void setAddress(JCNetworkAddress v)
	{
		address = v;
	}
}
