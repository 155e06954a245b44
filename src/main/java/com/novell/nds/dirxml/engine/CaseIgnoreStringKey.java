package com.novell.nds.dirxml.engine;

/**
 * Map key for a name compared ignoring case; keeps the original text for toString. Equal to
 * another key or to a String with the same text ignoring case.
 */
public final class CaseIgnoreStringKey
{
	private final String str;
	private final int hash;

	public CaseIgnoreStringKey(String str)
	{
		int h = 0;
		// folded per char the way equalsIgnoreCase compares, whatever the default locale
		for (int i = 0; i < str.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(str.charAt(i)));
		this.str = str;
		this.hash = h;
	}

	public boolean equals(Object o)
	{
		if (o instanceof CaseIgnoreStringKey)
			return str.equalsIgnoreCase(((CaseIgnoreStringKey) o).str);
		return (o instanceof String) && str.equalsIgnoreCase((String) o);
	}

	public int hashCode()
	{
		return hash;
	}

	public String toString()
	{
		return str;
	}
}
