// Stand-in for the directory client library: a value of syntax 20 (payload kept as given; see Val).
package novell.jclient;

public class JCClassnameValue extends JCValue
{
	private String classname;

	public JCClassnameValue()
	{
		syntax = 20;
	}

	public JCClassnameValue(String attributeName, int operation, long flags, JCTimestamp ts, String classname)
	{
		super(attributeName, operation, flags, ts);
		syntax = 20;
		this.classname = classname;
	}

	public String getClassname()
	{
		return classname;
	}

	public void setClassname(String v)
	{
		classname = v;
	}
}
