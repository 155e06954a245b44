// Stand-in for the directory client library: a value of syntax 8 (payload kept as given; see Val).
package novell.jclient;

public class JCIntegerValue extends JCValue
{
	private long integer;

	public JCIntegerValue()
	{
		syntax = 8;
	}

	public JCIntegerValue(String attributeName, int operation, long flags, JCTimestamp ts, long integer)
	{
		super(attributeName, operation, flags, ts);
		syntax = 8;
		this.integer = integer;
	}

	public long getInteger()
	{
		return integer;
	}

	public void setInteger(long v)
	{
		integer = v;
	}
}
