// Stand-in for the directory client library: a value of syntax 0 (payload kept as given; see Val).
package novell.jclient;

public class JCUnknownValue extends JCValue
{
	private byte[] data;

	public JCUnknownValue()
	{
		syntax = 0;
	}

	public JCUnknownValue(String attributeName, int operation, long flags, JCTimestamp ts, byte[] data)
	{
		super(attributeName, operation, flags, ts);
		syntax = 0;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] v)
	{
		data = v;
	}
}
