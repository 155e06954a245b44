// Stand-in for the directory client library: a value of syntax 3 (payload kept as given; see Val).
package novell.jclient;

public class JCCIstringValue extends JCValue
{
	private String string;

	public JCCIstringValue()
	{
		syntax = 3;
	}

	public JCCIstringValue(String attributeName, int operation, long flags, JCTimestamp ts, String string)
	{
		super(attributeName, operation, flags, ts);
		syntax = 3;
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
