// Stand-in for the directory client library: a value of syntax 25 (payload kept as given; see Val).
package novell.jclient;

public class JCTypednameValue extends JCValue
{
	private String entryDN;
	private int level;
	private int interval;

	public JCTypednameValue()
	{
		syntax = 25;
	}

	public JCTypednameValue(String attributeName, int operation, long flags, JCTimestamp ts, String entryDN, int level, int interval)
	{
		super(attributeName, operation, flags, ts);
		syntax = 25;
		this.entryDN = entryDN;
		this.level = level;
		this.interval = interval;
	}

	public String getEntryDN()
	{
		return entryDN;
	}

	public void setEntryDN(String v)
	{
		entryDN = v;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int v)
	{
		level = v;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int v)
	{
		interval = v;
	}
}
