// Stand-in for the directory client library: a value of syntax 5 (payload kept as given; see Val).
package novell.jclient;

public class JCNUstringValue extends JCValue
{
	private String string;

	public JCNUstringValue()
	{
		syntax = 5;
	}

	public JCNUstringValue(String attributeName, int operation, long flags, JCTimestamp ts, String string)
	{
		super(attributeName, operation, flags, ts);
		syntax = 5;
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
