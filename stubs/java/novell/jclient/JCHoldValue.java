// Stand-in for the directory client library: a value of syntax 26 (payload kept as given; see Val).
package novell.jclient;

public class JCHoldValue extends JCValue
{
	private int amount;
	private String entryDN;

	public JCHoldValue()
	{
		syntax = 26;
	}

	public JCHoldValue(String attributeName, int operation, long flags, JCTimestamp ts, int amount, String entryDN)
	{
		super(attributeName, operation, flags, ts);
		syntax = 26;
		this.amount = amount;
		this.entryDN = entryDN;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int v)
	{
		amount = v;
	}

	public String getEntryDN()
	{
		return entryDN;
	}

	public void setEntryDN(String v)
	{
		entryDN = v;
	}
}
