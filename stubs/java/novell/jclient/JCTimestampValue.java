// Stand-in for the directory client library: a value of syntax 19 (payload kept as given; see Val).
package novell.jclient;

public class JCTimestampValue extends JCValue
{
	private long seconds;
	private int eventID;
	private int replica;

	public JCTimestampValue()
	{
		syntax = 19;
	}

	public JCTimestampValue(String attributeName, int operation, long flags, JCTimestamp ts, long seconds, int eventID, int replica)
	{
		super(attributeName, operation, flags, ts);
		syntax = 19;
		this.seconds = seconds;
		this.eventID = eventID;
		this.replica = replica;
	}

	public long getSeconds()
	{
		return seconds;
	}

	public void setSeconds(long v)
	{
		seconds = v;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void setEventID(int v)
	{
		eventID = v;
	}

	public int getReplica()
	{
		return replica;
	}

	public void setReplica(int v)
	{
		replica = v;
	}
}
