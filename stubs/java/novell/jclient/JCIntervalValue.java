// Stand-in for the directory client library: a value of syntax 27 (payload kept as given; see Val).
package novell.jclient;

public class JCIntervalValue extends JCValue
{
	private long interval;

	public JCIntervalValue()
	{
		syntax = 27;
	}

	public JCIntervalValue(String attributeName, int operation, long flags, JCTimestamp ts, long interval)
	{
		super(attributeName, operation, flags, ts);
		syntax = 27;
		this.interval = interval;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long v)
	{
		interval = v;
	}
}
