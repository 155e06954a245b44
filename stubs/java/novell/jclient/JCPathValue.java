// Stand-in for the directory client library: a value of syntax 15 (payload kept as given; see Val).
package novell.jclient;

public class JCPathValue extends JCValue
{
	private String volumeDN;
	private String volumePath;
	private int nameSpace;

	public JCPathValue()
	{
		syntax = 15;
	}

	public JCPathValue(String attributeName, int operation, long flags, JCTimestamp ts, String volumeDN, String volumePath, int nameSpace)
	{
		super(attributeName, operation, flags, ts);
		syntax = 15;
		this.volumeDN = volumeDN;
		this.volumePath = volumePath;
		this.nameSpace = nameSpace;
	}

	public String getVolumeDN()
	{
		return volumeDN;
	}

	public void setVolumeDN(String v)
	{
		volumeDN = v;
	}

	public String getVolumePath()
	{
		return volumePath;
	}

	public void setVolumePath(String v)
	{
		volumePath = v;
	}

	public int getNameSpace()
	{
		return nameSpace;
	}

	public void setNameSpace(int v)
	{
		nameSpace = v;
	}
}
