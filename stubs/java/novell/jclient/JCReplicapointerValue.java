// Stand-in for the directory client library: a value of syntax 16 (payload kept as given; see Val).
package novell.jclient;

public class JCReplicapointerValue extends JCValue
{
	private String serverDN;
	private int replicaType;
	private int replicaNumber;
	private int rootID;
	private JCReferral referral;

	public JCReplicapointerValue()
	{
		syntax = 16;
	}

	public JCReplicapointerValue(String attributeName, int operation, long flags, JCTimestamp ts, String serverDN, int replicaType, int replicaNumber, int rootID, JCReferral referral)
	{
		super(attributeName, operation, flags, ts);
		syntax = 16;
		this.serverDN = serverDN;
		this.replicaType = replicaType;
		this.replicaNumber = replicaNumber;
		this.rootID = rootID;
		this.referral = referral;
	}

	public String getServerDN()
	{
		return serverDN;
	}

	public void setServerDN(String v)
	{
		serverDN = v;
	}

	public int getReplicaType()
	{
		return replicaType;
	}

	public void setReplicaType(int v)
	{
		replicaType = v;
	}

	public int getReplicaNumber()
	{
		return replicaNumber;
	}

	public void setReplicaNumber(int v)
	{
		replicaNumber = v;
	}

	public int getRootID()
	{
		return rootID;
	}

	public JCReferral getReferral()
	{
		return referral;
	}

	public void setReferral(JCReferral v)
	{
		referral = v;
	}
}
