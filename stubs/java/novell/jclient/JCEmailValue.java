// Stand-in for the directory client library: a value of syntax 14 (payload kept as given; see Val).
package novell.jclient;

public class JCEmailValue extends JCValue
{
	private String address;
	private int type;

	public JCEmailValue()
	{
		syntax = 14;
	}

	public JCEmailValue(String attributeName, int operation, long flags, JCTimestamp ts, String address, int type)
	{
		super(attributeName, operation, flags, ts);
		syntax = 14;
		this.address = address;
		this.type = type;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String v)
	{
		address = v;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int v)
	{
		type = v;
	}
}
