// Stand-in for the directory client library: a network address (type 9 = TCP, host and port).
package novell.jclient;

import java.nio.charset.StandardCharsets;

public class JCNetworkAddress implements java.io.Serializable
{
	private final int type;
	private final byte[] address;
	final String host;
	final long port;

	public JCNetworkAddress(int type, byte[] addr)
	{
		this.type = type;
		this.address = addr;
		this.host = null;
		this.port = 0;
	}

	/** The address bytes are "host:port" in ASCII. */
	public JCNetworkAddress(int type, String host, long port)
	{
		this.type = type;
		this.address = (host + ":" + port).getBytes(StandardCharsets.US_ASCII);
		this.host = host;
		this.port = port;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getAddress()
	{
		return address;
	}
}
