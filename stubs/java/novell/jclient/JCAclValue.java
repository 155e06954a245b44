// Stand-in for the directory client library: a value of syntax 17 (payload kept as given; see Val).
package novell.jclient;

public class JCAclValue extends JCValue
{
	private String protectedName;
	private String trusteeDN;
	private long privileges;

	public JCAclValue()
	{
		syntax = 17;
	}

	public JCAclValue(String attributeName, int operation, long flags, JCTimestamp ts, String protectedAttrName, String trusteeDN, long privileges)
	{
		super(attributeName, operation, flags, ts);
		syntax = 17;
		this.protectedName = protectedAttrName;
		this.trusteeDN = trusteeDN;
		this.privileges = privileges;
	}

	public String getAttributeName()
	{
		return protectedName;
	}

	public void setAttributeName(String v)
	{
		protectedName = v;
	}

	public String getTrusteeDN()
	{
		return trusteeDN;
	}

	public void setTrusteeDN(String v)
	{
		trusteeDN = v;
	}

	public long getPrivileges()
	{
		return privileges;
	}

	public void setPrivileges(long v)
	{
		privileges = v;
	}
}
