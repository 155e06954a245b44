// Stand-in for the directory client library: a value of syntax 10 (payload kept as given; see Val).
package novell.jclient;

public class JCTelnumberValue extends JCValue
{
	private String telnumber;

	public JCTelnumberValue()
	{
		syntax = 10;
	}

	public JCTelnumberValue(String attributeName, int operation, long flags, JCTimestamp ts, String telnumber)
	{
		super(attributeName, operation, flags, ts);
		syntax = 10;
		this.telnumber = telnumber;
	}

	public String getTelnumber()
	{
		return telnumber;
	}

	public void setTelnumber(String v)
	{
		telnumber = v;
	}
}
