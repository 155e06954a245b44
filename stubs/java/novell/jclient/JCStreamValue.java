// Stand-in for the directory client library: a value of syntax 21 (payload kept as given; see Val).
package novell.jclient;

public class JCStreamValue extends JCValue
{
	public JCStreamValue()
	{
		syntax = 21;
	}

	public JCStreamValue(String attributeName, int operation, long flags, JCTimestamp ts)
	{
		super(attributeName, operation, flags, ts);
		syntax = 21;
	}
}
