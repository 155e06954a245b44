// Stand-in for the directory client library: a value of syntax 4 (payload kept as given; see Val).
package novell.jclient;

public class JCPRstringValue extends JCValue
{
	private String string;

	public JCPRstringValue()
	{
		syntax = 4;
	}

	public JCPRstringValue(String attributeName, int operation, long flags, JCTimestamp ts, String string)
	{
		super(attributeName, operation, flags, ts);
		syntax = 4;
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
