// Stand-in for the directory client library: a value of syntax 7 (payload kept as given; see Val).
package novell.jclient;

public class JCBooleanValue extends JCValue
{
	private boolean state;

	public JCBooleanValue()
	{
		syntax = 7;
	}

	public JCBooleanValue(String attributeName, int operation, long flags, JCTimestamp ts, boolean state)
	{
		super(attributeName, operation, flags, ts);
		syntax = 7;
		this.state = state;
	}

	public boolean getState()
	{
		return state;
	}

	public void setState(boolean v)
	{
		state = v;
	}
}
