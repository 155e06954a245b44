package com.novell.nds.dirxml.engine;

import com.novell.xml.dom.DocumentFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the <nds> documents and elements the channels exchange.
 */
public final class NdsDtd
{
	/**
	 * Association state names, indexed by NdsConstants.ASSOCIATION_* (after ASSOCIATION_MASK).
	 */
	private static final String[] associationStates =
		{ "disabled", "associated", "pending", "manual", "migrate" };

	/**
	 * New document <nds><name/></nds>; returns the <name> element.
	 */
	public static Element createDoc(String name)
	{
		Document doc = DocumentFactory.newDocument();
		Element nds = doc.createElement(XdsTags.TAG_NDS);
		nds.setAttribute(XdsTags.ATTR_NDS_VERSION, XdsTags.VALUE_NDS_VERSION);
		nds.setAttribute(XdsTags.ATTR_DTD_VERSION, XdsTags.VALUE_DTD_VERSION);
		doc.appendChild(nds);
		Element child = doc.createElement(name);
		nds.appendChild(child);
		return child;
	}

	/**
	 * <nds><output><status level=.. event-id=..>message</status></output></nds>
	 */
	public static Document createStatusDocument(String level, String eventId, String message)
	{
		Element output = createDoc(XdsTags.TAG_OUTPUT);
		addStatusElement(output, level, eventId, message);
		return output.getOwnerDocument();
	}

	public static Document createStatusDocument(Throwable t, String eventId)
	{
		Element output = createDoc(XdsTags.TAG_OUTPUT);
		addStatusElement(output, t, eventId);
		return output.getOwnerDocument();
	}

	/**
	 * Appends a <status> element as the last child of parent; a null event id or an empty
	 * message is left out.
	 */
	public static void addStatusElement(Element parent, String level, String eventId, String message)
	{
		Document doc = parent.getOwnerDocument();
		Element status = doc.createElement("status");
		status.setAttribute("level", level);
		if (eventId != null)
			status.setAttribute("event-id", eventId);
		if (message != null && message.length() != 0)
			status.appendChild(doc.createTextNode(message));
		parent.appendChild(status);
	}

	/**
	 * Status from an exception: a VRDException gives its severity, anything else "error".
	 */
	public static void addStatusElement(Element parent, Throwable t, String eventId)
	{
		String level = (t instanceof VRDException) ? ((VRDException) t).getSeverity() : "error";
		String message = t.getMessage();
		addStatusElement(parent, level, eventId, message != null ? message : t.toString());
	}

	/**
	 * <association state=..>value</association>, not appended; a state outside
	 * NdsConstants.ASSOCIATION_* (e.g. -1) gives no state attribute.
	 */
	public static Element createAssociationElement(Document doc, String value, int state)
	{
		Element assoc = doc.createElement(XdsTags.TAG_ASSOCIATION);
		int s = state & NdsConstants.ASSOCIATION_MASK;
		if (state >= 0 && s < associationStates.length)
			assoc.setAttribute("state", associationStates[s]);
		if (value != null && value.length() != 0)
			assoc.appendChild(doc.createTextNode(value));
		return assoc;
	}
}
