/*
 * Maps the numeric attribute syntax codes 0 through 27 to DSEAttributeValue classes, one class per
 * code. There are several entry points: decode a value from an event stream, build an empty value,
 * build one from an XML element using the schema's syntax, and wrap a directory client value. The
 * element paths resolve the attribute name, look up its syntax in SchemaCache and then reuse the
 * empty-value switch. Each switch therefore has to keep the same code-to-class table. Codes
 * outside 0..27 raise VRDException with VR_UNKNOWN_SYNTAX, except in getTypeName, which falls back
 * to structured.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.SchemaCache;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;

import novell.jclient.JCAclValue;
import novell.jclient.JCAttributeDef;
import novell.jclient.JCBacklinkValue;
import novell.jclient.JCBooleanValue;
import novell.jclient.JCCEstringValue;
import novell.jclient.JCCIlistValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCCounterValue;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEmailValue;
import novell.jclient.JCException;
import novell.jclient.JCFaxnumberValue;
import novell.jclient.JCHoldValue;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCIntervalValue;
import novell.jclient.JCNUstringValue;
import novell.jclient.JCNetaddressValue;
import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCPRstringValue;
import novell.jclient.JCPathValue;
import novell.jclient.JCPostaladdressValue;
import novell.jclient.JCReplicapointerValue;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTelnumberValue;
import novell.jclient.JCTimeValue;
import novell.jclient.JCTimestampValue;
import novell.jclient.JCTypednameValue;
import novell.jclient.JCUnknownValue;
import novell.jclient.JCValue;

import org.w3c.dom.Element;

/**
* This class creates the appropriate object instance derived from DSEAttributeValue
* The type of the object instance is dependent upon the supplied syntax
**/
public final class DSEAttributeValueFactory
{
	/**
	 * The syntax code alone picks the class, and nothing here checks it against the schema for
	 * attrName. CacheEntry passes its iSyntax field, or the fixed code 9 for a bare value.
	 */
	public static DSEAttributeValue createValue(
		final int syntax, final DSEEventInputStream s, final String attrName) throws VRDException
	{
		switch (syntax)
		{
		case 0:
			return new DSEUnknown(s, attrName);

		case 1:
			return new DSEDistinguishedName(s, attrName);

		case 2:
			return new DSECaseExactString(s, attrName);

		case 3:
			return new DSECaseIgnoreString(s, attrName);

		case 4:
			return new DSEPrintableString(s, attrName);

		case 5:
			return new DSENumericString(s, attrName);

		case 6:
			return new DSECaseIgnoreList(s, attrName);

		case 7:
			return new DSEBoolean(s, attrName);

		case 8:
			return new DSEInteger(s, attrName);

		case 9:
			return new DSEOctetString(s, attrName);

		case 10:
			return new DSETelephoneNumber(s, attrName);

		case 11:
			return new DSEFAXNumber(s, attrName);

		case 12:
			return new DSENetAddress(s, attrName);

		case 13:
			return new DSEOctetList(s, attrName);

		case 14:
			return new DSEEMailAddress(s, attrName);

		case 15:
			return new DSEPath(s, attrName);

		case 16:
			return new DSEReplicaPointer(s, attrName);

		case 17:
			return new DSEObjectACL(s, attrName);

		case 18:
			return new DSEPostalAddress(s, attrName);

		case 19:
			return new DSETimestamp(s, attrName);

		case 20:
			return new DSEClassName(s, attrName);

		case 21:
			return new DSEStream(s, attrName);

		case 22:
			return new DSECounter(s, attrName);

		case 23:
			return new DSEBackLink(s, attrName);

		case 24:
			return new DSETime(s, attrName);

		case 25:
			return new DSETypedName(s, attrName);

		case 26:
			return new DSEHold(s, attrName);

		case 27:
			return new DSEInterval(s, attrName);

		// The message carries the rejected code, for example "Syntax specified is: 42" for a code
		// of 42.
		default:
			throw new VRDException(
				VRDException.VR_UNKNOWN_SYNTAX,
				"Syntax specified is: " + Integer.toString(syntax));
		}

	} // createValue(int , DSEEventInputStream, String)


	/**
	 * Same table as the stream variant, but each value is built from the attribute name alone;
	 * createValue(String, Element) calls this and may then fill the value from XML.
	 */
	public static DSEAttributeValue createValue(
		final int syntax, final String attrName) throws VRDException
	{
		switch (syntax)
		{
		case 0:
			return new DSEUnknown(attrName);

		case 1:
			return new DSEDistinguishedName(attrName);

		case 2:
			return new DSECaseExactString(attrName);

		case 3:
			return new DSECaseIgnoreString(attrName);

		case 4:
			return new DSEPrintableString(attrName);

		case 5:
			return new DSENumericString(attrName);

		case 6:
			return new DSECaseIgnoreList(attrName);

		case 7:
			return new DSEBoolean(attrName);

		case 8:
			return new DSEInteger(attrName);

		case 9:
			return new DSEOctetString(attrName);

		case 10:
			return new DSETelephoneNumber(attrName);

		case 11:
			return new DSEFAXNumber(attrName);

		case 12:
			return new DSENetAddress(attrName);

		case 13:
			return new DSEOctetList(attrName);

		case 14:
			return new DSEEMailAddress(attrName);

		case 15:
			return new DSEPath(attrName);

		case 16:
			return new DSEReplicaPointer(attrName);

		case 17:
			return new DSEObjectACL(attrName);

		case 18:
			return new DSEPostalAddress(attrName);

		case 19:
			return new DSETimestamp(attrName);

		case 20:
			return new DSEClassName(attrName);

		case 21:
			return new DSEStream(attrName);

		case 22:
			return new DSECounter(attrName);

		case 23:
			return new DSEBackLink(attrName);

		case 24:
			return new DSETime(attrName);

		case 25:
			return new DSETypedName(attrName);

		case 26:
			return new DSEHold(attrName);

		case 27:
			return new DSEInterval(attrName);

		default:
			throw new VRDException(
				VRDException.VR_UNKNOWN_SYNTAX,
				"Syntax specified is: " + Integer.toString(syntax));
		}

	} // createValue(int , String)

	/**
	* Creates a value of the attribute's schema syntax. If the element
	* is a <value> element, the value is initialized from it.
	**/
	public static DSEAttributeValue createValue(
		final String attrName, final Element el) throws VRDException
	{
		// The syntax comes from the schema, not from the element, so an attribute unknown to
		// SchemaCache fails here before any value is built.
		final JCAttributeDef attrDef = SchemaCache.getAttributeDef(attrName);

		if (attrDef == null)
		{
			// The failed lookup is wrapped in a JCException naming the call and carrying code
			// -603, inside a VRDException.
			throw new VRDException(new JCException(
							"getAttributeDef(" + attrName + ")",
							-603));
		}

		// Reuses the empty-value switch, so a schema syntax outside 0..27 surfaces here as
		// VR_UNKNOWN_SYNTAX.
		final DSEAttributeValue dsev = createValue(attrDef.getSyntax(), attrName);

		// Only a <value> element initializes the value; any other tag returns the empty value of
		// the schema's syntax.
		if (el.getTagName().equals("value"))
		{
			dsev.fromXML(el);
		}
		return dsev;

	} // createValue(String, Element)


	/**
	* Creates a value for the given element. The attribute name is taken
	* from the attr-name attribute of the nearest ancestor element that
	* has one.
	**/
	public static DSEAttributeValue createValue(
		final Element el) throws VRDException
	{
		// The tag pattern "*" lets an element of any name qualify as long as it carries attr-name.
		final Element attrEl = XdsUtil.getFirstAncestorElementByTagNameWithAttr(el, "*", "attr-name");

		if (attrEl == null)
		{
			throw new VRDException("Missing attr-name");
		}

		// The original element is passed on, not the one holding attr-name, so only el's own tag
		// decides whether fromXML runs.
		return createValue(attrEl.getAttribute("attr-name"), el);

	} // createValue(Element)

	/**
	 * The cast is chosen by val.syntax. If the runtime class does not match that code, the cast
	 * throws ClassCastException rather than VRDException.
	 */
	public static DSEAttributeValue createValue(
		final JCValue val) throws VRDException
	{
		switch (val.syntax)
		{
		case 0:
			return new DSEUnknown((JCUnknownValue)val);

		case 1:
			return new DSEDistinguishedName((JCDistnameValue)val);

		case 2:
			return new DSECaseExactString((JCCEstringValue)val);

		case 3:
			return new DSECaseIgnoreString((JCCIstringValue)val);

		case 4:
			return new DSEPrintableString((JCPRstringValue)val);

		case 5:
			return new DSENumericString((JCNUstringValue)val);

		case 6:
			return new DSECaseIgnoreList((JCCIlistValue)val);

		case 7:
			return new DSEBoolean((JCBooleanValue)val);

		case 8:
			return new DSEInteger((JCIntegerValue)val);

		case 9:
			return new DSEOctetString((JCOctetstringValue)val);

		case 10:
			return new DSETelephoneNumber((JCTelnumberValue)val);

		case 11:
			return new DSEFAXNumber((JCFaxnumberValue)val);

		case 12:
			return new DSENetAddress((JCNetaddressValue)val);

		case 13:
			return new DSEOctetList((JCOctetlistValue)val);

		case 14:
			return new DSEEMailAddress((JCEmailValue)val);

		case 15:
			return new DSEPath((JCPathValue)val);

		case 16:
			return new DSEReplicaPointer((JCReplicapointerValue)val);

		case 17:
			return new DSEObjectACL((JCAclValue)val);

		case 18:
			return new DSEPostalAddress((JCPostaladdressValue)val);

		case 19:
			return new DSETimestamp((JCTimestampValue)val);

		case 20:
			return new DSEClassName((JCClassnameValue)val);

		case 21:
			return new DSEStream((JCStreamValue)val);

		case 22:
			return new DSECounter((JCCounterValue)val);

		case 23:
			return new DSEBackLink((JCBacklinkValue)val);

		case 24:
			return new DSETime((JCTimeValue)val);

		case 25:
			return new DSETypedName((JCTypednameValue)val);

		case 26:
			return new DSEHold((JCHoldValue)val);

		case 27:
			return new DSEInterval((JCIntervalValue)val);

		default:
			throw new VRDException(
				VRDException.VR_UNKNOWN_SYNTAX,
				"Syntax specified is: " + Integer.toString(val.syntax));
		}

	} // createValue(JCValue)


	/**
	 * Maps a syntax code to a type label without throwing. Codes 2 to 5 all give string, 9 and 21
	 * both give octet, and any code outside 0..27 gives structured, the same as 0. For example, 20
	 * gives className and 24 gives time.
	 */
	public static String getTypeName(
		final int syntax)
	{
		switch (syntax)
		{
		case 0:
			return "structured";

		case 1:
			return "dn";

		case 2:
			return "string";

		case 3:
			return "string";

		case 4:
			return "string";

		case 5:
			return "string";

		case 6:
			return "structured";

		case 7:
			return "state";

		case 8:
			return "int";

		case 9:
			return "octet";

		case 10:
			return "teleNumber";

		case 11:
			return "structured";

		case 12:
			return "structured";

		case 13:
			return "structured";

		case 14:
			return "structured";

		case 15:
			return "structured";

		case 16:
			return "structured";

		case 17:
			return "structured";

		case 18:
			return "structured";

		case 19:
			return "structured";

		case 20:
			return "className";

		case 21:
			return "octet";

		case 22:
			return "counter";

		case 23:
			return "structured";

		case 24:
			return "time";

		case 25:
			return "structured";

		case 26:
			return "structured";

		case 27:
			return "interval";

		default:
			return "structured";
		}
	}

} // class DSEAttributeValueFactory
