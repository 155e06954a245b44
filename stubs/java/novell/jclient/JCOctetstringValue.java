// Stand-in for the directory client library: a value of syntax 9 (payload kept as given; see Val).
package novell.jclient;

public class JCOctetstringValue extends JCValue
{
	private byte[] octets;

	public JCOctetstringValue()
	{
		syntax = 9;
	}

	public JCOctetstringValue(String attributeName, int operation, long flags, JCTimestamp ts, byte[] octets)
	{
		super(attributeName, operation, flags, ts);
		syntax = 9;
		this.octets = octets;
	}

	public byte[] getOctets()
	{
		return octets;
	}

	public void setOctets(byte[] v)
	{
		octets = v;
	}
}
