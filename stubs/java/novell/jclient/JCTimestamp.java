// Stand-in for the directory client library: a modification timestamp (seconds, replica, event number).
package novell.jclient;

import java.util.Date;

public class JCTimestamp implements java.io.Serializable
{
	public Date seconds;
	public int replica;
	public int event;

	/** A stamp for "now". */
	public JCTimestamp()
	{
		this(new Date(System.currentTimeMillis() / 1000 * 1000), 0, 0);
	}

	public JCTimestamp(Date seconds, int replica, int event)
	{
		this.seconds = seconds;
		this.replica = replica;
		this.event = event;
	}
}
