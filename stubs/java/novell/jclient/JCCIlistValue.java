// Stand-in for the directory client library: a value of syntax 6 (payload kept as given; see Val).
package novell.jclient;

public class JCCIlistValue extends JCValue
{
	private String[] strings;

	public JCCIlistValue()
	{
		syntax = 6;
	}

	public JCCIlistValue(String attributeName, int operation, long flags, JCTimestamp ts, String[] strings)
	{
		super(attributeName, operation, flags, ts);
		syntax = 6;
		this.strings = strings;
	}

	public String[] getStrings()
	{
		return strings;
	}

	public void setStrings(String[] v)
	{
		strings = v;
	}

	/** Puts v into the first empty slot, growing the array when it is full. */
	public void addString(String v)
	{
		strings = add(strings, v);
	}
}
