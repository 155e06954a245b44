// Stand-in for the directory client library: iterates over the results of a search.
package novell.jclient;

public class JCEntryIterator
{
	private final JCEntryData[] hits;
	private int pos;

	JCEntryIterator(JCEntryData[] hits)
	{
		this.hits = hits;
	}

	/** The current result, null when there is none. */
	public JCEntryData current() throws JCException
	{
		return pos < hits.length ? hits[pos] : null;
	}

	/** Advances and returns the next result, null at the end. */
	public JCEntryData next(int n) throws JCException
	{
		if (pos < hits.length)
			pos++;
		return current();
	}

	public void close() throws JCException
	{
	}
}
