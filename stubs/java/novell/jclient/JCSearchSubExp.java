// Stand-in for the directory client library: the terms of an and/or search expression.
package novell.jclient;

public class JCSearchSubExp
{
	final JCSearchExp[] terms;

	public JCSearchSubExp(JCSearchExp[] terms)
	{
		this.terms = terms;
	}
}
