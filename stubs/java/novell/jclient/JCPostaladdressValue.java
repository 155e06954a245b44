// Stand-in for the directory client library: a value of syntax 18 (payload kept as given; see Val).
package novell.jclient;

public class JCPostaladdressValue extends JCValue
{
	private String[] addresses;

	public JCPostaladdressValue()
	{
		syntax = 18;
	}

	public JCPostaladdressValue(String attributeName, int operation, long flags, JCTimestamp ts, String[] addresses)
	{
		super(attributeName, operation, flags, ts);
		syntax = 18;
		this.addresses = addresses;
	}

	public String[] getAddresses()
	{
		return addresses;
	}

	public void setAddresses(String[] v)
	{
		addresses = v;
	}

	/** Puts v into the first empty slot, growing the array when it is full. */
	public void addAddress(String v)
	{
		addresses = add(addresses, v);
	}
}
