package com.novell.nds.dirxml.engine;

/**
 * DN conversion for stylesheets, passed to them as the parameter "dnConverter". A format is one
 * of slash, qualified-slash, dot, qualified-dot, ldap, or a delimiter string of the kind
 * XdsDN.validateDelims accepts. Stateless: one instance serves every stylesheet and thread.
 */
public class DNConverterImpl
{
	/**
	 * dn, written in fromFormat, rewritten in toFormat. LDAP output drops the tree name and
	 * needs typed components.
	 */
	public String convert(String dn, String fromFormat, String toFormat)
		throws XdsException
	{
		char[] to = getDelims(toFormat);
		XdsDN xdn = parse(dn, fromFormat);
		if (to[3] == ',') {
			if (xdn.hasTreeName())
				xdn.removeTreeName();
			for (int i = 0; i < xdn.getComponentCount(); i++) {
				for (XdsDN.DNComponent c = xdn.getComponent(i); c != null; c = c.next) {
					if (c.type == null)
						throw new XdsException("CANT_DO_LDAP_FORMAT");
				}
			}
		}
		return xdn.getDN(to);
	}

	/**
	 * The leaf naming value of dn, without type or escapes.
	 */
	public String getName(String dn, String format)
		throws XdsException
	{
		XdsDN xdn = parse(dn, format);
		return xdn.getComponent(xdn.getComponentCount() - 1).value;
	}

	/**
	 * The parent DN of dn in the same format ("" for a single component).
	 */
	public String getParentDN(String dn, String format)
		throws XdsException
	{
		return parse(dn, format).split(getDelims(format))[0];
	}

	private static XdsDN parse(String dn, String format)
		throws XdsException
	{
		XdsDN xdn = new XdsDN(dn, getDelims(format));
		if (xdn.getComponentCount() == 0)
			throw new XdsException("INVALID_DN");
		return xdn;
	}

	/**
	 * Delimiters of a format name (as XdsPlacementRuleProcessor reads them) or a delimiter string.
	 */
	private static char[] getDelims(String format)
		throws XdsException
	{
		if (format.equals(XdsTags.VALUE_SLASH))
			return NdsConstants.DCLIENT_SLASH_DELIM.toCharArray();
		if (format.equals(XdsTags.VALUE_QSLASH))
			return NdsConstants.DCLIENT_QSLASH_DELIM.toCharArray();
		if (format.equals(XdsTags.VALUE_DOT))
			return NdsConstants.DCLIENT_DOT_DELIM.toCharArray();
		if (format.equals(XdsTags.VALUE_QDOT))
			return NdsConstants.DCLIENT_QDOT_DELIM.toCharArray();
		if (format.equals(XdsTags.VALUE_LDAP))
			return NdsConstants.DCLIENT_LDAP_DELIM.toCharArray();
		if (XdsDN.validateDelims(format.toCharArray()))
			return format.toCharArray();
		throw new XdsException("UNKNOWN_DN_FORMAT");
	}
}
