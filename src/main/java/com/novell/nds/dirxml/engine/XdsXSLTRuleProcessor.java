package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.classloader.OurLoader;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.NodeImpl;
import com.novell.xsl.ErrorHandler;
import com.novell.xsl.MessageHandler;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.result.DOMResultHandler;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * A rule will be processed by this object from a stylesheet
 *
 */


public class XdsXSLTRuleProcessor implements
	XdsRuleProcessor,
	ErrorHandler,
	MessageHandler,
	VRDExceptionListener
{
	/**
	 * Passed to every stylesheet run as the fromNds parameter.
	 */
	boolean
		fromNDS;

	private Stylesheet
		styleSheet;

	private XdsRuleProcessor
		nextRule;

	private int
		warningCount,
		errorCount;

	private static DNConverterImpl
		dnConverter = new DNConverterImpl();

	private VRDException
		queryException;


	/**
	 *  Constructor - creates a rule from the given stylesheet in XML format
	 *
	 *  @param		ruleSheet		a DOM containing the stylesheet
	 *  @param		fromNDS			true indicates that the input comes from NDS
	 *
	 */
	public XdsXSLTRuleProcessor(Document ruleSheet, boolean fromNDS) throws VRDException
	{
		this.fromNDS = fromNDS;

		try {

			// Stylesheet extensions resolve through the shared driver class loader.
			styleSheet = new Stylesheet(OurLoader.getLoader());
			styleSheet.setMessageHandler(this);
			styleSheet.setErrorHandler(this);

			// Only a NodeImpl exposes a base URI; for other DOMs the stylesheet keeps its own
			// setting.
			if (ruleSheet instanceof NodeImpl) {
				NodeImpl ni = (NodeImpl)ruleSheet;
				if (ni.getBaseURI() != null) {
					styleSheet.setBaseURI(ni.getBaseURI());
				}
			}
			styleSheet.load( ruleSheet );

		} catch( Exception e ) {
			throw new VRDException(e);
		}

		// error() counts load problems without throwing, so a stylesheet that loads with reported
		// errors is still rejected here.
		if (errorCount > 0) {
			throw new VRDException("Errors parsing stylesheet");
		}
	}


	/**
	 *	Applies the style sheet to the input
	 *
	 *  @param			doc			the input
	 *  @param			srcQueryProcessor	a query processor for the source tree
	 *  @param			destQueryProcessor	a query processor for the destination tree
	 *  @param			srcCommandProcessor	a command processor for the source tree
	 *  @param			destCommandProcessor	a command processor for the destination tree
	 *
	 *
	 */
	public Document applyRules(
		Document doc,
		XdsQueryProcessor srcQueryProcessor,
		XdsQueryProcessor destQueryProcessor,
		XdsCommandProcessor srcCommandProcessor,
		XdsCommandProcessor destCommandProcessor )
		throws VRDException
	{
		VRDException
			ex = null;

		Document
			rslt = DocumentFactory.newDocument();
		DOMResultHandler
			resultHandler = new DOMResultHandler(rslt);

		if (Trace.traceLevel > 0 &&
			Trace.traceLevel >= 1) {
			System.out.println("TRACE:  Applying stylesheet based rule.");
		}

		try {

			// Handler, parameters and counts live on this instance and its shared stylesheet, so
			// calls on one instance must not overlap.
			styleSheet.setResultHandler(resultHandler);

			styleSheet.setParameter("fromNds", new Boolean(fromNDS));
			styleSheet.setParameter("srcQueryProcessor",
				new com.novell.nds.dirxml.driver.XdsQueryProcessor(srcQueryProcessor,this));
			styleSheet.setParameter("destQueryProcessor",
				new com.novell.nds.dirxml.driver.XdsQueryProcessor(destQueryProcessor,this));
			styleSheet.setParameter("srcCommandProcessor",
				new com.novell.nds.dirxml.driver.XdsCommandProcessor(srcCommandProcessor));
			styleSheet.setParameter("destCommandProcessor",
				new com.novell.nds.dirxml.driver.XdsCommandProcessor(destCommandProcessor));
			styleSheet.setParameter("dnConverter", dnConverter);

			styleSheet.setMessageHandler(this);
			styleSheet.setErrorHandler(this);
			styleSheet.process(doc, null);

			// A recorded query exception takes precedence over the generic error and is thrown
			// after the finally block.
			if (errorCount > 0 && queryException == null) {
				throw new VRDException("Errors processing stylesheet");
			}

		} catch( XSLException e ) {
			// An XSLException raised because a query exception was recorded is dropped here; the
			// recorded exception is rethrown below.
			if (queryException == null) {
				throw new VRDException(e);
			}
		} finally {
			// Captured before resetCounts() clears it.
			ex = queryException;
			resetCounts();
			styleSheet.clearParameters();
		}

		if (ex != null) {
			throw ex;
		}

		if (Trace.traceLevel > 2) {
			if (Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Rule stylesheet returned:");
			}
			if (rslt == null) {
				if (Trace.traceLevel >= 2) {
					System.out.println("TRACE:  Null document");
				}
			} else {
				Trace.trace(new XmlDocument(rslt));
			}
		}

		// Rules form a chain: this rule's output is the next rule's input, with the same
		// processors.
		if (nextRule != null) {
			rslt = nextRule.applyRules(
				rslt,
				srcQueryProcessor, destQueryProcessor,
				srcCommandProcessor, destCommandProcessor);
		}
		return rslt;
	}


	/**
     * Handler for an error.
	 */

	public void error(String msg) throws XSLException
	{

		// Once a query has failed, further errors abort processing by throwing rather than being
		// counted; the empty message is never reported, because applyRules throws the recorded
		// exception instead.
		if (queryException == null) {
			errorCount++;
			StatusLog.log("error", msg);
		} else {
			throw new XSLException("");
		}
	}

	/**
     * Handler for exceptions reported by the query processors.
	 * Only the first exception is kept.
	 */

	public void exceptionNotify(VRDException e)
	{
		// Later exceptions from the same run are ignored.
		if (queryException == null) {
			queryException = e;
		}
	}

	/**
	 * Return count of errors detected by this handler.
	 */

	public int getErrorCount()
	{
		return errorCount;
	}

	/**
	 * Return count of warnings detected by this handler.
	 */

	public int getWarningCount()
	{
		return warningCount;
	}

	/**
	 * Handler for xsl:message instruction.
	 */

	public void message(org.w3c.dom.Node msg)
	{
		try {

			StringWriter w = new StringWriter();

			w.write("%13Cxsl:message");

			short nt = msg.getNodeType();
			if (nt == Node.DOCUMENT_NODE || nt == Node.DOCUMENT_FRAGMENT_NODE) {

				Node n = msg.getFirstChild();

				// A lone text child is printed inline after an arrow; anything else is printed as
				// a fragment on its own lines.
				if (n != null && n.getNextSibling() == null && n.getNodeType() == Node.TEXT_NODE) {
					w.write(" -> ");
					w.write(n.getNodeValue());
				} else {
					w.write("\n");
					DOMUtil.printFragment(w, msg);
				}

			} else {

				w.write("\n");
				DOMUtil.printFragment(w, msg);
			}

			System.out.println(w.toString());

			if (nt == Node.DOCUMENT_NODE || nt == Node.DOCUMENT_FRAGMENT_NODE) {

				// Only top-level status elements are also sent to the status log; nested ones are
				// only printed.
				for (org.w3c.dom.Node n = msg.getFirstChild(); n != null; n = n.getNextSibling()) {

					if (n.getNodeType() == Node.ELEMENT_NODE &&
						n.getNodeName().equals("status")) {

						StatusLog.log((Element)n);
					}
				}
			}

		} catch (IOException e) {
			StatusLog.log(e);
		}
	}

	/**
	 * Reset the error and warning counts and exception for another run.
	 */

	public void resetCounts()
	{
		// Called after every applyRules run, so counts never carry over between documents.
		warningCount = errorCount = 0;
		queryException = null;
	}

	/**
	 * Set next rule to process for transform/filter
	 */

	public void setNextRule(XdsRuleProcessor nr)
	{
		nextRule = nr;
	}

	/**
     * Handler for a warning.
	 */

	public void warning(String msg)
	{
		warningCount++;
		StatusLog.log("warning", msg);
	}
}
