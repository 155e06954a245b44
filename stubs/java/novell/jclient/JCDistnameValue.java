// Stand-in for the directory client library: a value of syntax 1 (payload kept as given; see Val).
package novell.jclient;

public class JCDistnameValue extends JCValue
{
	private String distname;

	public JCDistnameValue()
	{
		syntax = 1;
	}

	public JCDistnameValue(String attributeName, int operation, long flags, JCTimestamp ts, String distname)
	{
		super(attributeName, operation, flags, ts);
		syntax = 1;
		this.distname = distname;
	}

	public String getDistname()
	{
		return distname;
	}

	public void setDistname(String v)
	{
		distname = v;
	}
}
