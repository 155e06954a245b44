// Stand-in for the directory client library: thrown by a JCEntryInfo getter whose field was not requested.
package novell.jclient;

public class JCEntryInfoEmptyFieldException extends Exception
{
	public JCEntryInfoEmptyFieldException()
	{
		super("entry info field not read");
	}
}
