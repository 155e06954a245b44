// Stand-in for the directory client library: a value of syntax 24 (payload kept as given; see Val).
package novell.jclient;

public class JCTimeValue extends JCValue
{
	private long time;

	public JCTimeValue()
	{
		syntax = 24;
	}

	public JCTimeValue(String attributeName, int operation, long flags, JCTimestamp ts, long time)
	{
		super(attributeName, operation, flags, ts);
		syntax = 24;
		this.time = time;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long v)
	{
		time = v;
	}
}
