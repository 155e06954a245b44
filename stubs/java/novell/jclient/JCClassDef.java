// Stand-in for the directory client library: a class definition, with inherited attributes merged in.
package novell.jclient;

public class JCClassDef implements java.io.Serializable
{
	final String name;
	final String[] supers;
	long characteristics;
	String[] naming = {}, mandatory = {}, optional = {};

	JCClassDef(String name, String[] supers)
	{
		this.name = name;
		this.supers = supers;
	}

	public String getName()
	{
		return name;
	}

	/** 0x1 container, 0x2 effective, 0x20 auxiliary. */
	public long getCharacteristics()
	{
		return characteristics;
	}

	public String[] getNamingAttributes()
	{
		return naming;
	}

	public String[] getMandatoryAttributes()
	{
		return mandatory;
	}

	public String[] getOptionalAttributes()
	{
		return optional;
	}
}
