// Stand-in for the directory client library: one search result (entry info and attribute values).
package novell.jclient;

public class JCEntryData
{
	public JCEntryInfo entryInfo;
	public JCValue[] attributeValues;
}
