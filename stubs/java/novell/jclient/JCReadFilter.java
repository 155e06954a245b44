// Stand-in for the directory client library: which attributes a read returns.
package novell.jclient;

public class JCReadFilter
{
	final String[] names;

	/** Reads just <code>names</code> (all attributes when <code>all</code>); the timestamp is not used. */
	public JCReadFilter(boolean all, JCTimestamp ts, String[] names)
	{
		this.names = all ? null : names;
	}

	public static JCReadFilter allAttributes()
	{
		return new JCReadFilter(true, null, null);
	}
}
