// Stand-in for the directory client library: a value of syntax 2 (payload kept as given; see Val).
package novell.jclient;

public class JCCEstringValue extends JCValue
{
	private String string;

	public JCCEstringValue()
	{
		syntax = 2;
	}

	public JCCEstringValue(String attributeName, int operation, long flags, JCTimestamp ts, String string)
	{
		super(attributeName, operation, flags, ts);
		syntax = 2;
		this.string = string;
	}

	public String getString()
	{
		return string;
	}

	public void setString(String v)
	{
		string = v;
	}
}
