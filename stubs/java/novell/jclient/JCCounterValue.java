// Stand-in for the directory client library: a value of syntax 22 (payload kept as given; see Val).
package novell.jclient;

public class JCCounterValue extends JCValue
{
	private int counter;

	public JCCounterValue()
	{
		syntax = 22;
	}

	public JCCounterValue(String attributeName, int operation, long flags, JCTimestamp ts, int counter)
	{
		super(attributeName, operation, flags, ts);
		syntax = 22;
		this.counter = counter;
	}

	public int getCounter()
	{
		return counter;
	}

	public void setCounter(int v)
	{
		counter = v;
	}
}
