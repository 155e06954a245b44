// Stand-in for the directory client library: an attribute definition of the schema.
package novell.jclient;

public class JCAttributeDef implements java.io.Serializable
{
	final String name;
	final int syntax;
	final long constraints;

	JCAttributeDef(String name, int syntax, long constraints)
	{
		this.name = name;
		this.syntax = syntax;
		this.constraints = constraints;
	}

	public String getName()
	{
		return name;
	}

	public int getSyntax()
	{
		return syntax;
	}

	/** 0x1 single-valued, 0x8 read-only, 0x10 hidden. */
	public long getConstraints()
	{
		return constraints;
	}
}
