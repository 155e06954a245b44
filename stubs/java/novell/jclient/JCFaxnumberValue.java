// Stand-in for the directory client library: a value of syntax 11 (payload kept as given; see Val).
package novell.jclient;

public class JCFaxnumberValue extends JCValue
{
	private String telephoneNumber;
	private int bitCount;
	private byte[] bitString;

	public JCFaxnumberValue()
	{
		syntax = 11;
	}

	public JCFaxnumberValue(String attributeName, int operation, long flags, JCTimestamp ts, String telephoneNumber, int bitCount, byte[] bitString)
	{
		super(attributeName, operation, flags, ts);
		syntax = 11;
		this.telephoneNumber = telephoneNumber;
		this.bitCount = bitCount;
		this.bitString = bitString;
	}

	public String getTelephoneNumber()
	{
		return telephoneNumber;
	}

	public void setTelephoneNumber(String v)
	{
		telephoneNumber = v;
	}

	public int getBitCount()
	{
		return bitCount;
	}

	public void setBitCount(int v)
	{
		bitCount = v;
	}

	public byte[] getBitString()
	{
		return bitString;
	}

	public void setBitString(byte[] v)
	{
		bitString = v;
	}
}
