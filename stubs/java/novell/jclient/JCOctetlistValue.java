// Stand-in for the directory client library: a value of syntax 13 (payload kept as given; see Val).
package novell.jclient;

public class JCOctetlistValue extends JCValue
{
	private byte[][] octetstrings;

	public JCOctetlistValue()
	{
		syntax = 13;
	}

	public JCOctetlistValue(String attributeName, int operation, long flags, JCTimestamp ts, byte[][] octetstrings)
	{
		super(attributeName, operation, flags, ts);
		syntax = 13;
		this.octetstrings = octetstrings;
	}

	public byte[][] getOctetstrings()
	{
		return octetstrings;
	}

	public void setOctetstrings(byte[][] v)
	{
		octetstrings = v;
	}

	/** Puts v into the first empty slot, growing the array when it is full. */
	public void addOctetstring(byte[] v)
	{
		octetstrings = add(octetstrings, v);
	}
}
