// Stand-in for the directory client library: a search term (value + token 7 equality / 17 base class) or and/or of terms.
package novell.jclient;

public class JCSearchExp implements java.io.Serializable
{
	/** 1 = or, 2 = and; otherwise the token of the leaf value. */
	final int op;
	final Val value;
	final JCSearchExp[] terms;

	public JCSearchExp(JCValue v)
	{
		this.op = v.operation;
		this.value = Val.of(v);
		this.terms = null;
	}

	public JCSearchExp(int op, JCSearchSubExp sub)
	{
		this.op = op;
		this.value = null;
		this.terms = sub.terms;
	}
}
