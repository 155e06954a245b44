/*
 * Applies the operations in a returned document's output element to the directory through the
 * JCContext: adding, modifying and removing associations, and logging status elements. process
 * locates the output element and hands each child element, in document order, to
 * processOperationElement; text and other non-element children are skipped, as are operation names
 * it does not recognize. driverDN starts empty and is passed to every association call, so
 * setDriverDN should run before process.
 */
package com.novell.nds.dirxml.engine;

import com.novell.xsl.util.Util;

import novell.jclient.JCContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlOutputProcessor
{
	private JCContext
		context;

	private String
		driverDN = "";

	public XmlOutputProcessor(JCContext context)
	{
		this.context = context;
	}

	public String getDriverDN()
	{
		return driverDN;
	}

	public void process(Document results) throws VRDException
	{
		// A null document, or one with no output element, is not an error; process only traces and
		// returns.
		if (results == null) {
			if (Trace.traceLevel > 0 &&
				Trace.traceLevel >= 1) {
				System.out.println("TRACE:  No document returned");
			}
			return;
		}

		Node root = XdsUtil.getFirstElementByTagName(results, "output");
		if (root == null) {
			if (Trace.traceLevel > 0 &&
				Trace.traceLevel >= 1) {
				System.out.println("TRACE:  No output tag in returned document");
			}
			return;
		}

		if (Trace.traceLevel > 0 &&
			Trace.traceLevel >= 1) {
			System.out.println("TRACE:  Handling returned document");
		}

		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {

			if (n.getNodeType() != Node.ELEMENT_NODE) {

				continue;

			} else {

				processOperationElement((Element)n);
			}
		}
	}

	protected void processOperationElement(Element n) throws VRDException
	{
		String op = n.getNodeName();
		String dstDN = n.getAttribute("dest-dn");
		n.getAttribute("class-name");

		if (Trace.traceLevel > 0) {
			String msg = "Handling operation, op: " + op + " for: " + dstDN;
			if (Trace.traceLevel >= 1) {
				System.out.println("TRACE:  " + msg);
			}
		}

		if (op.equals("add-association")) {

			Entry dest = XdsUtil.getDestEntry(n);
			String assoc = Util.getXSLStringValue(n);

			// The element's string value is passed as both association arguments, marked as
			// processed.
			Association.modifyEntryAssociation(
				context, driverDN,
				dest,
				assoc,
				assoc,
				NdsConstants.ASSOCIATION_PROCESSED, false);

		} else if (op.equals("modify-association")) {

			Element[] assocs = XdsUtil.getChildElementsByTagName(n, "association");

			// Exactly two association children are required, the first passed as the old value and
			// the second as the new; any other count throws.
			if (assocs.length != 2) {
				throw new VRDException("modify-association has incorrect contents");
			}

			Association.modifyAssociation(
				context, driverDN,
				Util.getXSLStringValue(assocs[0]),
				Util.getXSLStringValue(assocs[1]),
				NdsConstants.ASSOCIATION_PROCESSED);

		} else if (op.equals("remove-association")) {

			// Removal passes null as the new value and 0 as the state.
			Association.modifyAssociation(
				context, driverDN,
				Util.getXSLStringValue(n),
				null,
				0);

		} else if (op.equals("status")) {

			StatusLog.log(n);
		}
	}

	/**
	 *  Set the DN of the Driver object
	 *
	 *  @param		dn		the DN
	 */

	public void setDriverDN(String dn)
	{
		driverDN = dn;
	}

	/**
	 *  Shutdown
	 */

	protected void shutdown()
	{
		// The context may be null, so it is freed only when present.
		if (context != null) {
			context.free();
		}
	}
}
