/*
 * Carries events queued from the directory to the application through the subscription shim.
 * processEvents resolves Unknown adds, applies the class and driver-rights filters, fetches
 * deferred values and runs the event transformation, then hands events one at a time to
 * processEvent. processEvent dispatches by element name to handlers, which apply matching, create
 * and placement rules or merges before submitting through execute. init must run before any
 * processing: it loads rules, opens the query and output processors and initializes the shim, and
 * shutdown releases them. The inner processor classes route rule and transformation commands
 * either back through execute to the shim or to the publisher stored in the thread-group
 * variables.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.engine.event.DSECounter;
import com.novell.nds.dirxml.engine.event.DSEStream;
import com.novell.nds.dirxml.engine.event.DSEUtil;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.xsl.util.Util;

import novell.jclient.JCCIstringValue;
import novell.jclient.JCContext;
import novell.jclient.JCCounterValue;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves as the query processor passed to the shim on every shim.execute call, as the query
 * processor passed to rule application, and as the handler that reloads rules on driver events.
 */
public class Subscriber extends Transformer
	implements XmlQueryProcessor, XdsQueryProcessor, DriverEventHandler
{
	/**
	 * Set by the constructor before init, since init calls its init method and may hand it a key;
	 * shutdown clears it.
	 */
	protected SubscriptionShim			shim;
	/**
	 * Query-only processor created in init; query(Document) is its only user here, answering
	 * queries the shim sends back.
	 */
	protected XmlInputProcessor			queryProcessor;
	/**
	 * Receives the status of each processed event and of each command run by the inner processors;
	 * created in init, shut down in shutdown.
	 */
	protected XmlOutputProcessor		outputProcessor;
	/**
	 * Passed to rules as the application-side query processor; its queries reach the shim through
	 * execute with the command transformation skipped.
	 */
	protected SubscriberAppQueryProcessor		appQueryProcessor
		= new SubscriberAppQueryProcessor();
	/**
	 * Passed to rules so commands aimed at the source side are sent to the publisher.
	 */
	protected XdsCommandProcessor		srcCommandProcessor
		= new SrcCommandProcessor();
	/**
	 * Passed to rules so commands aimed at the application are sent to the shim through execute.
	 */
	protected XdsCommandProcessor		destCommandProcessor
		= new DestCommandProcessor();
	/**
	 * Handed to the input and output transformations: commands go to the publisher and queries to
	 * query(Document), with no further transformation.
	 */
	protected RawNdsProcessor			rawNdsProcessor
		= new RawNdsProcessor();
	/**
	 * Handed to the transformations for application-side work: it calls execute with both
	 * transformation flags off, so a transformation never starts another one.
	 */
	protected RawAppProcessor			rawAppProcessor
		= new RawAppProcessor();
	
	public Subscriber(
		Driver driver,
		ConfigAbstraction config,
		SubscriptionShim shim)
	throws VRDException
	{
		super(driver, config, "Subscription");

		// Stored before init because init calls shim.init and may pass the outgoing key to it.
		this.shim = shim;

		init();
	}
	
	/**
	 * Appends a &lt;parent&gt; element carrying the parent's src-dn and
	 * src-entry-id to the given element and, if the parent has exactly one
	 * association for this driver, adds that association to it.
	 *
	 * @param parent the element to append the parent element to
	 * @param srcEntry the entry to find the parent of
	 */
	protected void addParentElement(Element parent, Entry srcEntry)
	throws VRDException
	{
		JCContext context = null;
		try
		{
			// Works on a duplicate so goTo repositions the copy and leaves super.context where it
			// was; the finally block frees it.
			context = super.context.duplicate();

			srcEntry.goTo(context);
			// The numeric argument selects which entry information is returned; only the parent DN
			// and parent ID are read from the result.
			JCEntryInfo entryInfo
				= JClient.getEntryInfo(context, 33024);

			// The parent DN passes through the context's standardizeDN before it is written as
			// src-dn and used to build the parent Entry.
			String srcParentDn = context.standardizeDN(
				entryInfo.getParentDN().toString(), null);
			long srcParentId = entryInfo.getParentID();
			// Built from the parent's standardized DN and entry ID only to look up the parent's
			// associations below.
			Entry srcParentEntry = new Entry(srcParentDn, srcParentId);

			Document doc = parent.getOwnerDocument();

			Element parentElement = doc.createElement("parent");
			parentElement.setAttribute("src-dn", srcParentDn);
			parentElement.setAttribute(
				"src-entry-id", String.valueOf(srcParentId));
			parent.appendChild(parentElement);

			// add the parent's association for this driver, but only if
			// there is exactly one
			JCValue[] values = Association.getAssociations(
				super.context, super.registry.getDriverDN(),
				srcParentEntry, null);
			if (values != null)
			{
				if (values.length == 1)
				{
					// Exactly one association becomes the child association element; with none or
					// several, the parent element carries only src-dn and src-entry-id.
					parentElement.appendChild(
						NdsDtd.createAssociationElement(doc,
							((JCPathValue)values[0]).getVolumePath(), -1));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure surfaces as a VRDException; if the association lookup fails, the parent
			// element has already been appended.
			throw new VRDException(e);
		}
		finally
		{
			if (context != null)
			{
				context.free();
			}
		}
	}
	
	/**
	 * Checks for add events whose class is Unknown and, if such an
	 * add is found, sets the class-name property to its real base class
	 * (or Alias) so that it can be processed as a normal add.
	 *
	 * @param doc the document containing events to be checked
	 *
	 * @throws VRDException if the read of the class is impossible because of
	 * a retryable error
	 */
	protected void checkAndFixUnknownAdds(Document doc)
	throws VRDException
	{
		Element add;
		NodeList ndsDtdAdds = doc.getElementsByTagName("add");
		// Iterates until item returns null past the end; the list is live, but only attributes
		// change inside the loop, so the set of add elements stays the same.
		for (int i = 0;
			(add = (Element)ndsDtdAdds.item(i)) != null;
			i++)
		{
			String className = add.getAttribute("class-name");
			String srcDn = add.getAttribute("src-dn");
			Entry srcEntry = XdsUtil.getSrcEntry(add);

			// Only adds whose class-name equals Unknown, ignoring case, are read from the
			// directory; every other add is left untouched.
			if (className.equalsIgnoreCase("Unknown"))
			{
				if (Trace.traceLevel > 0)
				{
					System.out.println("TRACE:  Converting " + srcDn +
						" from Unknown to real base class");
				}
				JCContext newContext = null;
				try
				{
					newContext = super.context.duplicate();
					srcEntry.goTo(newContext);
					JCEntryInfo entryInfo
						= JClient.getEntryInfo(newContext, 2052);
					// Bit 1 of the entry flags turns the add into an Alias add; otherwise the
					// entry's base class is used. Example: flags 3 gives Alias, flags 2 gives the
					// base class.
					if ((entryInfo.getEntryFlags() & 1) != 0)
					{
						add.setAttribute("class-name", "Alias");
					}
					else
					{
						add.setAttribute("class-name",
							entryInfo.getBaseClass());
					}
				}
				catch (Exception e)
				{
					VRDException ex = new VRDException(e);
					// Only retry-severity errors abort, so the whole document can be retried; any
					// other error leaves class-name as Unknown and the add continues.
					if (ex.getSeverity().equals("retry"))
					{
						throw ex;
					}
					else
					{
						// leave the add as it was found
						if (Trace.traceLevel > 0)
						{
							System.out.println("TRACE:  Unable to read base class for " +
								srcDn);
						}
					}
				}
				finally
				{
					if (newContext != null)
					{
						newContext.free();
					}
				}
			}
		}
	}
	
	/**
	 * Asks the shim for its identification instance; with exactly one such instance holding
	 * driver-id and driver-version values, writes both onto the driver entry, then passes a
	 * non-zero min-activation-version to the driver. Any missing element ends the check quietly.
	 */
	void checkDriverId()
	throws VRDException
	{
        Element queryEl;

		// Builds an input document holding one entry-scoped query for the identification class
		// with an empty read-attr element.
		Node query = NdsDtd.createDoc("input");
		Document doc = query.getOwnerDocument();
		queryEl = doc.createElement("query");
		query.appendChild(queryEl);
		queryEl.setAttribute("event-id", "query-driver-ident");
		queryEl.setAttribute("scope", "entry");
		Element searchClassEl = doc.createElement("search-class");
		queryEl.appendChild(searchClassEl);
		searchClassEl.setAttribute( "class-name",
			"__driver_identification_class__" );
		queryEl.appendChild(doc.createElement("read-attr"));

		try
		{
			XmlDocument xmlQuery = new XmlDocument(doc);
			if (Trace.traceLevel > 1)
			{
				System.out.println("TRACE:  Submitting identification query to " +
					"subscriber shim");
				Trace.trace(xmlQuery);
			}
			// Passing this lets the shim send its own queries back through query(XmlDocument)
			// while it answers.
			XmlDocument xmlResp = this.shim.execute(xmlQuery, this);
			if (Trace.traceLevel > 1)
			{
				System.out.println("TRACE:  SubscriptionShim.execute() returned:");
				Trace.trace(xmlResp);
			}
			if (xmlResp == null)
			{
				return;
			}
			Document domResp = xmlResp.getDocument();
			if (domResp == null)
			{
				return;
			}
			// Driver state is written before the error check, so state from an error response is
			// still stored.
			super.registry.writeDriverState(domResp, "output");
			Driver.checkShimError(domResp, false);

			Element instanceElements[] =
				XdsUtil.getElementsByTagNameWithAttrValue(
					domResp,
					"instance",
					"class-name",
					"__driver_identification_class__" );

			// No identification instance, or more than one, is treated as no identification at
			// all.
			if (instanceElements == null || instanceElements.length != 1)
			{
				return;
			}

			Element idEl
				= XdsUtil.getFirstChildElementByTagNameWithAttrValue(
					instanceElements[0],
					"attr", "attr-name",
					"driver-id" );
			if (idEl == null)
			{
				return;
			}
			idEl = XdsUtil.getFirstChildElementByTagName(idEl,
				"value");
			if (idEl == null)
			{
				return;
			}

			Element verEl
				= XdsUtil.getFirstChildElementByTagNameWithAttrValue(
					instanceElements[0],
					"attr", "attr-name",
					"driver-version" );
			if (verEl == null)
			{
				return;
			}
			verEl = XdsUtil.getFirstChildElementByTagName(verEl,
				"value");
			if (verEl == null)
			{
				return;
			}

			// Looked up here but examined only after id and version are written, so a missing
			// minimum version still leaves them written.
			Element minEl
				= XdsUtil.getFirstChildElementByTagNameWithAttrValue(
					instanceElements[0],
					"attr", "attr-name",
					"min-activation-version" );
			String driverId = Util.getXSLStringValue(idEl);
			String driverVer = Util.getXSLStringValue(verEl);

			JCContext newContext = null;
			try
			{
				newContext = super.context.duplicate();
				Entry driverEntry = super.registry.getDriver();
				driverEntry.goTo(newContext);
				JCTimestamp timeStamp = new JCTimestamp();
				// Both values overwrite existing ones and share one timestamp.
				JClient.modifyEntry(
					newContext,
					new JCValue[]
					{
						new JCCIstringValue(
							"DirXML-DriverId", NdsConstants.DSV_OVERWRITE_VALUE,
							0L, timeStamp,
							driverId ),
						new JCCIstringValue(
							"DirXML-DriverVersion", NdsConstants.DSV_OVERWRITE_VALUE,
							0L, timeStamp,
							driverVer )
					}
				);
			}
			catch (Exception e)
			{
				VRDException ex = new VRDException(e);
				// Retry-severity failures propagate unchanged through the VRDException catch
				// below; any other write failure is only traced and the minimum version check
				// still runs.
				if (ex.getSeverity().equals("retry"))
				{
					throw ex;
				}
				if (Trace.traceLevel > 0)
				{
					System.out.println("TRACE:  Error writing driver id and version");
				}
			}
			finally
			{
				if (newContext != null)
					newContext.free();
			}
			if (minEl == null)
			{
				return;
			}
			minEl = XdsUtil.getFirstChildElementByTagName(minEl,
				"value");
			if (minEl == null)
			{
				return;
			}
			String minVer = Util.getXSLStringValue(minEl);
			// A value of 0 records no minimum; any other value must parse as an int, and a
			// NumberFormatException is wrapped as a VRDException by the Throwable catch.
			if (minVer.equalsIgnoreCase("0"))
			{
				return;
			}
			super.driver.writeDriverId(driverId, Integer.parseInt(minVer));
		}
		catch (VRDException e)
		{
			// Rethrown as is so the Throwable catch does not wrap it a second time.
			throw e;
		}
		catch (Throwable e)
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Exception occurred in query for driver identification:");
			}
			throw new VRDException(e);
		}
	}

	/**
	 * Runs one document through the shim in fixed order: optional command transformation,
	 * operation IDs, src-dn fixup, optional output transformation, shim call, optional input
	 * transformation. Failures become a status document, except fatal and retry errors, which are
	 * rethrown after their side effects.
	 */
	Document execute(Document doc, boolean doCmdXdl, boolean doValXdl)
	throws VRDException
	{
		Document ret = null;
		try
		{
			// The command transformation sees src-dn and current-src-dn as queued, because
			// fixupSrcDns only runs after it.
			if (doCmdXdl && super.commandTransformationRule != null)
			{
				if (Trace.traceLevel > 0)
				{
					System.out.println("TRACE:  Applying command transformation rule");
				}
				doc = super.commandTransformationRule.applyRules(
					doc, this, this.appQueryProcessor, 
					this.srcCommandProcessor, this.destCommandProcessor);
			}

			addOperationIDs(doc);

			// replace src-dn with any 'current-src-dn' attribute
			fixupSrcDns(doc);

			// apply output transformation to NDS docs
			if (doValXdl)
			{
				// Commands and queries the output transformation issues go through the raw
				// processors, which either call execute with transformations off or go straight to
				// the publisher and query processor.
				doc = applyOutputTransformation(
					doc, this.rawNdsProcessor,
					this.rawAppProcessor, this.rawNdsProcessor,
					this.rawAppProcessor);
			}
			XmlDocument xmlDoc = new XmlDocument(doc);
			if (Trace.traceLevel > 1)
			{
				System.out.println("TRACE:  Submitting document to subscriber shim");
				Trace.trace(xmlDoc);
			}
			XmlDocument xmlResp = this.shim.execute(xmlDoc, this);
			if (Trace.traceLevel > 1)
			{
				System.out.println("TRACE:  SubscriptionShim.execute() returned:");
				Trace.trace(xmlResp);
			}
			if (xmlResp != null)
			{
				ret = xmlResp.getDocument();

				// apply input transformation to NDS docs
				if (doValXdl)
				{
					// The input transformation receives the same raw processors in swapped
					// argument order, mirroring the output call.
					ret = applyInputTransformation(
						ret, this.rawAppProcessor,
						this.rawNdsProcessor, this.rawAppProcessor,
						this.rawNdsProcessor);
				}
				// State is stored before checkShimError, so it is kept even when the check throws;
				// that exception is then handled by the catches below.
				super.registry.writeDriverState(ret, "output");
				Driver.checkShimError(ret, false);
			}
			else
			{
				// the shim didn't return anything
				ret = NdsDtd.createStatusDocument(
								"success", null, "");
			}
		}
		catch (VRDException e)
		{
			// The status document is built first but only returned for errors that are neither
			// fatal nor retry.
			ret = NdsDtd.createStatusDocument(e, null);
			if (e.getErrorCode() == VRDException.VR_FATAL_DRIVER_ERROR)
			{
				if (Trace.traceLevel > 0)
				{
					System.out.println("TRACE:  Killing driver from Subscriber thread");
				}
				// A fatal driver error kills the driver from this thread and is rethrown so
				// processEvent passes it upward.
				super.driver.killDriver();
				throw(e);
			}
			if (e.getErrorCode() == VRDException.VR_RETRY_ERROR)
			{
				// A retry error sets the driver's retry delay to 30 before rethrowing, so the
				// caller can retry the work later.
				super.driver.setDriverRetryDelay(30);
				throw(e);
			}
		}
		catch (Throwable t)
		{
			// Any other throwable, such as a runtime exception from the shim, becomes a status
			// document and is not rethrown.
			ret = NdsDtd.createStatusDocument(t, null);
		}
		return ret;
	}

	/**
	 * Replaces placeholder counter and stream values with values read from the directory. Each
	 * pass runs only when its root flag is true, and the flag is removed, so a second call on the
	 * same document reads nothing.
	 */
	protected void fetchDeferredAttrs(Document doc)
	throws VRDException
	{
		// handle any deferred attributes
		Element root = doc.getDocumentElement();
		String hasDeferredCounters
				= root.getAttribute("has-deferred-counters");
		if (hasDeferredCounters.equals("true"))
		{
			root.removeAttribute("has-deferred-counters");
			// Collected into an array before the loop, so attribute elements removed inside the
			// loop do not change which values are visited.
			Element countersToGet[] =
				XdsUtil.getElementsByTagNameWithAttrValue(
					root, "value",
					"type", "counter");
			for (int j = 0; j < countersToGet.length; j++)
			{
				// The nearest ancestor with attr-name decides the handling; values without one, or
				// whose ancestor is neither add-attr nor modify-attr, are left as they are.
				Element parentAttr =
					XdsUtil.getFirstAncestorElementByTagNameWithAttr(
							countersToGet[j], "*", "attr-name");
				if (parentAttr != null &&
					(parentAttr.getNodeName().equals("modify-attr") ||
					 parentAttr.getNodeName().equals("add-attr")))
				{
					String attrName =
						parentAttr.getAttribute("attr-name");

					// The entry to read comes from the operation element holding the attribute, so
					// that operation's source identity decides what is fetched.
					Entry entry = XdsUtil.getSrcEntry((Element)
						parentAttr.getParentNode());

					// remove deferred counter attribute from document
					XdsUtil.removeAllChildren(parentAttr);

					// retrieve counter from NDS, and add it to the
					// parent of the deferred counter attribute
					if (Trace.traceLevel > 0)
					{
						System.out.println("TRACE:  Fetching value of counter: " +
							attrName);
					}
					JCContext context = null;
					try
					{
						// get a copy of the context so other threads can work
						context = super.context.duplicate();
						entry.goTo(context);
						// Reads only the named attribute; the first returned value is taken as the
						// counter.
						JCValue attrValues[] = JClient.readEntry(
							context, 1L,
							new JCReadFilter(
								false,
								new JCTimestamp(),
								new String[]{attrName }));

						JCCounterValue ctr =
							new DSECounter((JCCounterValue)attrValues[0]);

						// add-attr receives the value directly; modify-attr gets remove-all-values
						// then add-value, so the fetched value replaces all others. Example:
						// counter 7 on a modify-attr yields remove-all-values followed by an
						// add-value holding a counter value of 7.
						if(parentAttr.getNodeName().equals("add-attr")){
							DSEUtil.createValueElement(parentAttr,
								"counter",
								Integer.toString(ctr.getCounter()));
						}else{
							parentAttr.appendChild(
								doc.createElement("remove-all-values"));

							Element addValueEl =
								doc.createElement("add-value");
							parentAttr.appendChild(addValueEl);
							DSEUtil.createValueElement(addValueEl,
								"counter",
								Integer.toString(ctr.getCounter()));
						}
					}
					catch (JCException e)
					{
						if (Trace.traceLevel > 0)
						{
							System.out.println("TRACE:  Value not available: "
								+ attrName);
						}
						// If the attribute isn't supported or isn't a counter
						// on the object then remove the parent.
						// If the attribute doesn't exist on the the object
						// then we must be performing an add so remove the
						// attribute entirely, otherwise make it remove all
						// values and continue processing as if the other
						// values were submitted.
						int errorCode = e.getErrorCode();
						// For these two codes an add-attr is dropped and a modify-attr is left
						// with only remove-all-values, its placeholder children having been
						// cleared above; every other code drops the attribute element.
						if(errorCode == -603
							|| errorCode == -602)
						{
							if(parentAttr.getNodeName().equals("add-attr"))
							{
								parentAttr.getParentNode().removeChild(parentAttr);
							}
							else
							{
								parentAttr.appendChild(doc.createElement("remove-all-values"));
							}
						}
						else
						{
							parentAttr.getParentNode().removeChild(parentAttr);
						}
					}
					finally
					{
						if (context != null)
						{
							context.free();
						}
					}
				}
			}
		}
		// Streams follow the same steps as counters, but the value is read through a stream value
		// object instead of readEntry.
		String hasDeferredStreams
			= root.getAttribute("has-deferred-streams");
		if (hasDeferredStreams.equals("true"))
		{
			root.removeAttribute("has-deferred-streams");
			Element streamsToGet[] =
				XdsUtil.getElementsByTagNameWithAttrValue(
					root, "value",
					"type", "stream");
			for (int j = 0; j < streamsToGet.length; j++)
			{
				Element parentAttr =
					XdsUtil.getFirstAncestorElementByTagNameWithAttr(
							streamsToGet[j], "*", "attr-name");
				if (parentAttr != null &&
					(parentAttr.getNodeName().equals("modify-attr")
					|| parentAttr.getNodeName().equals("add-attr")))
				{
					String attrName =
							parentAttr.getAttribute("attr-name");

					Entry entry = XdsUtil.getSrcEntry((Element)
						parentAttr.getParentNode());

					// remove deferred stream attribute from document
					XdsUtil.removeAllChildren(parentAttr);

					// retrieve stream from NDS, and replace it in the
					// deferred stream attribute of the document
					if (Trace.traceLevel > 0)
					{
						System.out.println("TRACE:  Fetching value of stream: "
							+ attrName);
					}
					JCContext context = null;
					try
					{
						// get a copy of the context so other threads can work
						context = super.context.duplicate();
						entry.goTo(context);
						// The factory is asked for the numeric type used here and the result is
						// cast to a stream; readValue then reads it through the duplicate context
						// positioned on the entry.
						DSEStream val =
							(DSEStream)DSEAttributeValueFactory.createValue(
									21, attrName);
						val.readValue(context);

						// As with counters, add-attr holds the stream value itself and modify-attr
						// replaces every value with it.
						if(parentAttr.getNodeName().equals("add-attr")){
							val.toXML(parentAttr);
						}else{
							parentAttr.appendChild(
								doc.createElement("remove-all-values"));

							Element addValueEl =
								doc.createElement("add-value");
							parentAttr.appendChild(addValueEl);
							val.toXML(addValueEl);
						}
					}
					catch (JCException e)
					{
						if (Trace.traceLevel > 0)
						{
							System.out.println("TRACE:  Value not available: "
								+ attrName);
						}
						// If the attribute isn't supported or isn't a stream
						// on the object then remove the parent.
						// If the attribute doesn't exist on the the object
						// then we must be performing an add so remove the
						// attribute entirely, otherwise make it remove all
						// values and continue processing as if the other
						// values were submitted.
						int errorCode = e.getErrorCode();
						// Error handling matches the counter pass case for case.
						if(errorCode == -603
							|| errorCode == -602)
						{
							if(parentAttr.getNodeName().equals("add-attr"))
							{
								parentAttr.getParentNode().removeChild(parentAttr);
							}
							else
							{
								parentAttr.appendChild(doc.createElement("remove-all-values"));
							}
						}
						else
						{
							parentAttr.getParentNode().removeChild(parentAttr);
						}
					}
					finally
					{
						if (context != null)
						{
							context.free();
						}
					}
				}
			}
		}
	}

	/**
	 * Moves each current-src-dn, which refetchAssociations sets when the entry's DN changed after
	 * queuing, into src-dn. Only element children of the first input element are examined; deeper
	 * elements keep their attributes.
	 */
	void fixupSrcDns(Document doc)
	{
		// move any 'current-src-dn' attributes into 'src-dn'
		Node cmdsNode = XdsUtil.getFirstElementByTagName(doc,
				"input");
		if (cmdsNode == null)
		{
			return;
		}

		for (Node cmd = cmdsNode.getFirstChild();
			cmd != null;
			cmd = cmd.getNextSibling())
		{
			if (cmd.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			Element opEl = (Element)cmd;
			Attr curSrcDnAttr = opEl.getAttributeNode("current-src-dn");
			if (curSrcDnAttr != null)
			{
				// Example: src-dn A with current-src-dn B leaves src-dn B and no current-src-dn
				// attribute.
				opEl.setAttribute("src-dn", curSrcDnAttr.getNodeValue());
				opEl.removeAttributeNode(curSrcDnAttr);
			}
		}
	}

	/**
	 * Unregisters this handler, then reloads driver and channel rules for the given change type.
	 * objectID and ruleName are not used.
	 */
	public void handleDriverEvent(long objectID, String ruleName, int changeType)
		throws VRDException
	{
		// The handler is removed before reloading; subscriber channel rules are reloaded with the
		// same change type as the driver rules.
		super.driver.unregisterDriverEventHandlers(changeType, this);
		super.loadDriverRules(changeType);
		super.loadChannelRules(super.registry.getSubscriber(), true, changeType);
	}

	/**
	 * Prepares the channel in fixed order: thread identity and base context, driver rules, query
	 * and output processors, channel rules, filter, then shim initialization. The filter must be
	 * loaded before the init parameters, because getInitParams receives it.
	 */
	protected void init()
	throws VRDException
	{
		Entry subscriber = super.registry.getSubscriber();
		Entry driver = super.registry.getDriver();

		if (Trace.traceLevel > 0)
		{
			System.out.println("TRACE:  Initializing subscriber " +
				super.registry.getSubscriberDN() + " for driver " +
				driver.getDN());
		}
		// pass up the driver entry id
		super.registry.setDriverThreadID(driver.getEntryID(), false);
		
		// Paired with shutdown, which resets the thread base context to null.
		NDSURLConnection.setThreadBaseContext(super.context);

		super.loadDriverRules(LOAD_ALL);

		// go ahead and establish the query-processor connection
		this.queryProcessor = new XmlInputProcessor(super.context,
			super.driver);
		this.queryProcessor.setDriverDN(driver.getDN());
		// Query-only because this processor is used solely by query(Document) to answer the shim.
		this.queryProcessor.setQueryOnly(true);

		// go ahead and establish the output-processor connection
		this.outputProcessor = new XmlOutputProcessor(super.context);
		this.outputProcessor.setDriverDN(driver.getDN());
		
		if (Trace.traceLevel > 0)
		{
			System.out.println("TRACE:  Loading rule processors");
		}
		// Channel rules load only when the registry returns a subscriber entry.
		if (subscriber != null)
		{
			super.loadChannelRules(subscriber, true,
				LOAD_ALL);
		}
		
		super.filter = super.registry.getSubscriberFilter();

		if (Trace.traceLevel > 0)
		{
			System.out.println("TRACE:  Initializing subscriber shim");
		}
		// call init on driver
		Document initParamsDoc = super.registry.getInitParams(super.filter,
			"subscriber-options", "subscriber-state");

		if (super.outputMapper != null)
		{
			// The output mapper, when present, maps the init parameters before the shim sees them;
			// null is passed for all four processors.
			initParamsDoc = super.outputMapper.applyRules(
				initParamsDoc, null, null, null, null);
		}
		XmlDocument xmlIn = new XmlDocument(initParamsDoc);
		if (Trace.traceLevel > 1)
		{
			Trace.trace(xmlIn);
		}
		XmlDocument xmlOut = this.shim.init(xmlIn);
		if (Trace.traceLevel > 1)
		{
			System.out.println("TRACE:  SubscriptionShim.init() returned:");
			Trace.trace(xmlOut);
		}
		if (xmlOut != null)
		{
			Document driverProps = xmlOut.getDocument();
			// The shim's init response goes through the input transformation and is stored back
			// into xmlOut, so the error check below sees the transformed document.
			driverProps = applyInputTransformation(driverProps,
					null, null, null, null);
			xmlOut.setDocument(driverProps);
			super.registry.writeDriverState(driverProps, "output");
		}
		
		if (xmlOut != null)
		{
			// Checked with true as the second argument, where every other call in this class
			// passes false.
			Driver.checkShimError(xmlOut.getDocument(), true);
		}
		// Reached only once the error check returns, so the init state marks a shim whose response
		// passed the check.
		super.driver.setInitState(Driver.INIT_STATE_SUBSCRIBER_INIT);

		// The outgoing key is handed over only when the driver is trusted and the shim implements
		// KeyAccepter.
		if (this.driver.isTrustedDriver() && this.shim instanceof KeyAccepter)
		{
			((KeyAccepter)this.shim).acceptKey(this.driver.getOutKey());
		}
	}

	void markAssociationProcessed(Entry srcEntry, String versionId,
		String state)
	throws VRDException
	{
		// rewrite the association unless it is missing or already
		// in the 'associated' state
		if (srcEntry == null || versionId.length() == 0
			|| state.equals("associated"))
		{
			// nothing to do
		}
		else
		{
			// The same versionId is passed as previous and new value, so only the state changes.
			// Example: versionId x in state pending becomes x processed; an empty versionId or
			// state associated does nothing.
			Association.modifyEntryAssociation(super.context,
				super.registry.getDriverDN(),
				srcEntry, versionId, versionId,
				NdsConstants.ASSOCIATION_PROCESSED, false);
		}
	}

	/**
	 * Handles an &lt;add&gt; event.
	 *
	 * @param imports an &lt;nds&gt; document containing a &lt;add&gt; event.
	 *
	 * @return a status document.
	 */
	protected Document processAdd(Document imports) throws VRDException
	{
		Element add = XdsUtil.getFirstElementByTagName(imports,
			"add");
		String srcDn = add.getAttribute("src-dn");
		String className = add.getAttribute("class-name");
		Entry srcEntry = XdsUtil.getSrcEntry(add);
		// Associations are re-read because they may have changed since queuing; false means the
		// refreshed association is disabled.
		if (!refetchAssociations(add, srcEntry))
		{
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Ignoring add: <association state='disabled'/>");
		}
		
		// get the version id
		String versionId = XdsUtil.getAssociationValue(add);
		// get the state of the association
		String versionState = XdsUtil.getAssociationState(add);
		// An existing association turns the add into a merge with no delta, the same path a sync
		// takes.
		if (versionId.length() != 0)
		{
			// already associated

			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Already associated with " + versionId);
			}

			// perform what is basically a sync event

			return processMerge(srcEntry, versionId, className, null);
		}
		// write an empty association for this driver before matching
		Association.modifyEntryAssociation(super.context,
			super.registry.getDriverDN(),
			srcEntry, /*prevVersionId*/"", /*versionId*/"",
			NdsConstants.ASSOCIATION_PENDING, false);
		
		// The pending association written just above is not rewritten by this method when a later
		// rule vetoes the add or no match is found.
		if (super.matchingRule != null)
		{
			// run matching rule

			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Applying matching rule");
			}
			// remove optimized id on the current add, then apply matching rules
			XdsUtil.removeChildElementsByTagName(add, "association");
			imports = super.matchingRule.applyRules(imports, this,
				this.appQueryProcessor, this.srcCommandProcessor,
				this.destCommandProcessor);
			// The matching rule reports its result through the association children it leaves on
			// the add: none means no match, one names the matched object, more than one is an
			// error. Removing the add vetoes it.
			Element addEl
				= XdsUtil.getFirstElementByTagName(imports, "add");
			if (addEl == null)
			{
				return NdsDtd.createStatusDocument(
					"warning", null, 
					"Operation vetoed by matching rule");
			}
			// look for a match
			Element[] ids
				= XdsUtil.getChildElementsByTagName(addEl, "association");
			if (ids.length > 1)
			{
				return NdsDtd.createStatusDocument(
					"error", null, "Multiple possible matches found");
			}
			if (ids.length == 1)
			{
				String matchVersionId = Util.getXSLStringValue(ids[0]);
				// A matched value already associated with another directory entry for this driver
				// is rejected instead of creating a second association to the same object.
				if (Association.lookupEntry(super.context,
					super.registry.getDriverDN(),
					matchVersionId) != null)
				{
					return NdsDtd.createStatusDocument(
						"error", null,
						"Matching rule found an already associated object");
				}
				if (Trace.traceLevel > 0)
				{
					System.out.println("TRACE:  A match found, using " + matchVersionId);
				}
				// record the matched association
				Association.modifyEntryAssociation(super.context,
					super.registry.getDriverDN(),
					srcEntry, matchVersionId, matchVersionId,
					NdsConstants.ASSOCIATION_PROCESSED, false);

				// The post-rule document is the delta, converted to an instance inside
				// processMerge.
				return this.processMerge(srcEntry, matchVersionId, className, imports);
			}
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No match found");
			}
		}
		else
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No matching rule, skipping");
			}
		}

		// Each rule runs on the output of the one before; a rule that removes the add vetoes the
		// operation with a warning.
		if (super.createRule != null)
		{
			// run create rule

			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Applying create rule");
			}
			// apply create rules on the current add
			imports = super.createRule.applyRules(imports, this,
				this.appQueryProcessor, this.srcCommandProcessor,
				this.destCommandProcessor);
			Element addEl
				= XdsUtil.getFirstElementByTagName(imports, "add");
			if (addEl == null)
			{
				return NdsDtd.createStatusDocument(
					"warning", null,
					"Operation vetoed by create rule");
			}
		}
		else
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No create rule, skipping");
			}
		}

		if (super.placementRule != null)
		{
			// run placement rule

			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Applying placement rule");
			}
			// apply placement rules on the current add
			imports = super.placementRule.applyRules(imports, this,
				this.appQueryProcessor, this.srcCommandProcessor,
				this.destCommandProcessor);
			Element addEl
				= XdsUtil.getFirstElementByTagName(imports, "add");
			if (addEl == null)
			{
				return NdsDtd.createStatusDocument(
					"warning", null,
					"Operation vetoed by placement rule");
			}
		}
		else
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No placement rule, skipping");
			}
		}

		// perform the add
		if (Trace.traceLevel > 0)
		{
			System.out.println("TRACE:  Submitting add to subscriber shim");
		}
		// The final add gets both the command transformation and the value transformations.
		return execute(imports, true, true);
	}

	/**
	 * Handles a &lt;delete&gt; event.
	 *
	 * @param deletes an &lt;nds&gt; document containing a &lt;delete&gt;
	 *			event.
	 *
	 * @return a status document, or null if the class is filtered out.
	 */

	protected Document processDelete( Document deletes ) throws VRDException
	{
		// Deletes skip refetchAssociations, so the association checked here is the one queued with
		// the event.
		Element del = XdsUtil.getFirstElementByTagName(deletes,
			"delete");
		String className = del.getAttribute("class-name");

		// A filtered-out class returns null instead of a status document.
		if (!super.filter.checkClassFilter(className))
		{
			return null;
		}
		
		// get the version id
		String versionId = XdsUtil.getAssociationValue(del);
		if (versionId.length() == 0)
		{
			// not associated
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Operation vetoed on unassociated object");
		}
		return this.execute( deletes, /*doCmdXdl*/true,
			/*doValXdl*/true );
	}

	/**
	 * Handles a single event and passes the resulting status to the
	 * output processor.
	 *
	 * @param event an &lt;nds&gt; document containing a single event element.
	 */
	void processEvent(Document event)
	throws VRDException
	{
		Document status = null;
		String evType, srcDn, versionId, versionState;
		try
		{
			// update filter to current settings
			super.filter = super.registry.getSubscriberFilter();

			Element input = XdsUtil.getFirstElementByTagName(event,
				"input");
			// Only the first child element of input is handled; processEvents arranges for each
			// document to hold exactly one.
			Element xml = XdsUtil.getFirstChildElement(input);
			evType = xml.getNodeName();
			srcDn = xml.getAttribute("src-dn");
			versionId = XdsUtil.getAssociationValue(xml);
			versionState = XdsUtil.getAssociationState(xml);
			ThreadVars.put("currentObject", srcDn);

			// This check uses the state queued with the event; most handlers refetch associations
			// later and may reject the event again.
			if (versionState.equals("disabled"))
			{
				StatusLog.log("warning",
					"Ignoring " + evType + ": <association state='disabled'/>");
				return;
			}
			ThreadVars.put("currentObject", srcDn);
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Subscriber processing " +
					evType + " for " + srcDn);
			}
			
			// Names not listed below are submitted to the shim as they are, with both kinds of
			// transformation.
			if(evType.equals("add"))
			{
				status = processAdd(event);
			}
			else if (evType.equals("modify"))
			{
				status = processModify(event);
			}
			else if (evType.equals("delete"))
			{
				status = processDelete(event);
			}
			else if (evType.equals("rename"))
			{
				status = processRename(event);
			}
			else if (evType.equals("move"))
			{
				status = processMove(event);
			}
			else if (evType.equals("sync"))
			{
				status = processSync(event);
			}
			else if (evType.equals("query"))
			{
				status = processQuery(event);
			}
			else
			{
				if (Trace.traceLevel > 0)
				{
					System.out.println("TRACE:  Submitting unknown event to subscriber shim");
				}
				status = execute(event, /*doCmdXdl*/true, /*doValXdl*/true);
			}
			this.outputProcessor.process(status);
		}
		catch (VRDException e)
		{
			// Only fatal and retry errors escape, which also stops the remaining events in
			// processEvents; any other error is logged and the next event proceeds.
			if (e.getErrorCode() == VRDException.VR_FATAL_DRIVER_ERROR || e.getErrorCode() == VRDException.VR_RETRY_ERROR)
			{
				throw e;
			}
			StatusLog.log(e);
		}
		finally
		{
			// Cleared in all cases so the object name does not carry over to the next event.
			ThreadVars.remove("currentObject");
		}
	}

	/**
	 * Handle any events queued for the subscriber.
	 */
	protected void processEvents(Document events) throws VRDException
	{
		// Unknown classes are resolved before filtering so the class filter sees the real base
		// class.
		checkAndFixUnknownAdds(events);
		
		// Clean up the document before we process anything
		events = super.filter.filterDocument(events);

		Element input = XdsUtil.getFirstElementByTagName(events,
			"input");

		// Driver-rights filtering runs before deferred values are fetched, so attributes it
		// removes are never read from the directory.
		if (input != null)
		{
			// filter out operations based upon the driver's policy
			DriverFilter.filterByDriverRights(super.context,
				super.registry.getDriverDN(), input);
		}
		
		// Fetch deferred attribute values from NDS
		fetchDeferredAttrs(events);

		if (Trace.traceLevel > 2)
		{
			if (events == null)
				System.out.println("TRACE:  Null document");
			else
				Trace.trace(new XmlDocument(events));
		}

		// apply event transformation rules if any
		if (super.eventTransformationRule != null)
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Applying event transformation rule");
			}
			events = super.eventTransformationRule.applyRules(events, this,
				this.appQueryProcessor, this.srcCommandProcessor,
				this.destCommandProcessor);
		}
		else
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No event transformation rule, skipping");
			}
		}

		// process one event per input element
		Element inputEl =
			XdsUtil.getFirstElementByTagName(events, "input");
		// An event transformation that removes the input element drops every event in the
		// document.
		if (inputEl == null)
		{
			// drop the document entirely
			return;
		}

		// Each event is moved alone into a fresh input element and the whole document is
		// processed, so handlers see one event with the original root. Example: add, modify and
		// delete yield three processEvent calls, each seeing a single child.
		Element newInputEl = events.createElement("input");
		inputEl.getParentNode().replaceChild(newInputEl, inputEl);
		Element xml;
		// appendChild moves the element out of the detached original input, so the loop ends once
		// that input has no element children left.
		while ((xml = XdsUtil.getFirstChildElement(inputEl)) != null)
		{
			newInputEl.appendChild(xml);
			processEvent(events);
			// Clearing after each call also discards any changes the handler made to that event
			// element.
			XdsUtil.removeAllChildren(newInputEl);
		}
	}

	/**
	 * Builds two documents with createMergeDocuments: docs[0] updates the directory through the
	 * publisher and docs[1] updates the application through execute; either may be null. Returns
	 * the shim's status, or success when no shim call was made.
	 */
	protected Document processMerge(Entry srcEntry, String versionId,
		String className, Document delta)
	throws VRDException
	{
		Document dest, app;
		
		if (Trace.traceLevel > 0)
		{
			System.out.println("TRACE:  Merging NDS and application values");
		}
		String rdn = "";

		// A given delta is converted to an instance so its values take part in the merge; rdn is
		// always the empty string here.
		Document[] docs = createMergeDocuments(srcEntry, super.filter,
			this, 
			delta == null ? null : convertAddToInstance(delta), versionId,
			super.registry.getPublisherFilter(),
			this.appQueryProcessor, null, className, rdn);

		dest = app = null;
		if (docs[0] != null)
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Updating NDS with application values");
			}
			if (Trace.traceLevel > 2)
			{
				Trace.trace(new XmlDocument(docs[0]));
			}
			// The publisher is found through thread-group variables, so it must be stored there
			// before any merge runs.
			Publisher publisher = (Publisher)ThreadGroupVars.get("publisher");
			dest = publisher.processCommand(docs[0],
				this.appQueryProcessor, this,
				this.destCommandProcessor, this.srcCommandProcessor,
				true);
			if (dest != null)
			{
				// The publisher's result is only logged and does not affect the returned status.
				StatusLog.log(dest);
			}
		}

		if (docs[1] != null)
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Updating application with NDS values");
			}
			if (Trace.traceLevel > 2)
			{
				Trace.trace(new XmlDocument(docs[1]));
			}
			app = execute(docs[1], /*doCmdXdl*/true, /*doValXdl*/true);
		}

		// return the shim's response, or success if there was none
		Document finalStatus = null;

		if (app == null)
		{
			finalStatus = NdsDtd.createStatusDocument(
											"success", null, "");
		}
		else
		{
			finalStatus = app;
		}

		return finalStatus;
	}

	/**
	 * Handles a &lt;modify&gt; event.
	 *
	 * @return a status document, or null if the class is filtered out.
	 */
	protected Document processModify(Document doc) throws VRDException
	{
		Element modify = XdsUtil.getFirstElementByTagName(doc,
			"modify");
		String className = modify.getAttribute("class-name");
		String srcDn = modify.getAttribute("src-dn");
		Entry srcEntry = XdsUtil.getSrcEntry(modify);
		
		// The filter check precedes refetchAssociations, so filtered classes cause no directory
		// read.
		if (!super.filter.checkClassFilter(className))
		{
			return null;
		}

		if (!refetchAssociations(modify, srcEntry))
		{
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Ignoring modify: <association state='disabled'/>");
		}

		String versionId = XdsUtil.getAssociationValue(modify);
		String versionState = XdsUtil.getAssociationState(modify);

		Document status = null;
		if (versionId.length() == 0)
		{
			// Target is not an associated versionId.  Do as an add instead.
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No existing association, converting modify to add");
			}
			// The modify becomes an add document that then takes the full matching, create and
			// placement path.
			status = processAdd(convertModifyToAdd(doc, this, false));
		}
		else
		{
			status = execute(doc, /*doCmdXdl*/true, /*doValXdl*/true);
			// The refreshed state is passed, so an association already associated is left alone;
			// this runs after execute whatever the status says, since execute reports most
			// failures as a status document.
			markAssociationProcessed(srcEntry, versionId, versionState);
		}
		return status;
	}

	protected Document processMove(Document move) throws VRDException
	{
		Element moveElem = XdsUtil.getFirstElementByTagName(move,
			"move");
		String className = moveElem.getAttribute("class-name");
		Entry srcEntry = XdsUtil.getSrcEntry(moveElem);

		if (!super.filter.checkClassFilter(className))
		{
			return null;
		}
		// Moves of Unknown-class entries are dropped with null, like filtered classes.
		if (className.equalsIgnoreCase("Unknown"))
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Operation vetoed for Unknown class");
			}
			return null;
		}
		if (!refetchAssociations(moveElem, srcEntry))
		{
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Ignoring move: <association state='disabled'/>");
		}
		// The parent element is added before the association check, so it is present on the move
		// the shim receives.
		addParentElement(moveElem, srcEntry);

		// get the version id
		String versionId = XdsUtil.getAssociationValue(moveElem);
		if (versionId.length() == 0)
		{
			// not associated
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Operation vetoed on unassociated object");
		}
		return this.execute( move, /*doCmdXdl*/true, /*doValXdl*/true );
	}

	protected Document processQuery(Document doc)
	throws VRDException
	{
		Publisher publisher;
		
		if (Trace.traceLevel > 0)
		{
			System.out.println("TRACE:  Querying app for objects to migrate");
		}
		// request all attributes and run the query
		
		Element queryEl
			= XdsUtil.getFirstElementByTagName(doc, "query");
		// Replacing every read-attr with one empty element asks for all attributes, whatever the
		// queued query listed.
		XdsUtil.removeChildElementsByTagName(queryEl, "read-attr");
		queryEl.appendChild(doc.createElement("read-attr"));

		// The command transformation is skipped; value transformations still apply to the query
		// and its response.
		Document response = execute(doc, /*doCmdXdl*/false, /*doValXdl*/true);
		if (response == null)
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No objects found");
			}
			return null;
		}
		
		NodeList instances = response.getElementsByTagName("instance");
		int size = instances.getLength();
		if (size == 0)
		{
			if (Trace.traceLevel > 0)
				System.out.println("TRACE:  No objects found");
			return null;
		}
		if (Trace.traceLevel > 0)
		{
			System.out.println("TRACE:  Found " + String.valueOf(size) + " objects to migrate");
		}

		// Builds a new input document with one sync event per instance that has both an
		// association and a class name, for the publisher to process.
		Node sync = NdsDtd.createDoc("input");
		Document syncDoc = sync.getOwnerDocument();
		for (int i = 0; i < instances.getLength(); i++)
		{
			Element instance = (Element)instances.item(i);
			String versionId = XdsUtil.getAssociationValue(instance);
			String className = instance.getAttribute("class-name");
			// Example: of three instances where one lacks class-name, two sync elements are built.
			if (versionId.length() == 0 || className.length() == 0)
			{
				if (Trace.traceLevel > 0)
				{
					System.out.println("TRACE:  Instance " + String.valueOf(i) +
						"doesn't have enough information to migrate");
				}
				continue;
			}
			Element syncEl = syncDoc.createElement("sync");
			sync.appendChild(syncEl);
			syncEl.setAttribute("class-name", className);
			Element assocEl = syncDoc.createElement("association");
			syncEl.appendChild(assocEl);

			// the association value is the text of the <association> element
			XdsUtil.setNodeText(assocEl, versionId);
		}
		if (sync.getFirstChild() == null)
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  No objects could be migrated");
			}
			return null;
		}
		publisher = (Publisher)ThreadGroupVars.get("publisher");
		// The whole batch goes to the publisher in one call, and its result becomes this event's
		// status.
		return publisher.execute(syncDoc, this.appQueryProcessor);
	}

	protected Document processRename(Document doc) throws VRDException
	{
		Element rename = XdsUtil.getFirstElementByTagName(doc,
			"rename");
		String className = rename.getAttribute("class-name");
		Entry srcEntry = XdsUtil.getSrcEntry(rename);
		// Same checks as move, without the Unknown veto or the parent element.
		if (!super.filter.checkClassFilter(className))
		{
			return null;
		}
		if (!refetchAssociations(rename, srcEntry))
		{
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Ignoring rename: <association state='disabled'/>");
		}
		// get the version id
		String versionId = XdsUtil.getAssociationValue(rename);
		if (versionId.length() == 0)
		{
			// not associated
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Operation vetoed on unassociated object");
		}
		return this.execute( doc, /*doCmdXdl*/true, /*doValXdl*/true );
	}

	/**
	 * Handles a &lt;sync&gt; event.
	 *
	 * @return a status document, or null if no add could be built.
	 */
	protected Document processSync(Document sync) throws VRDException
	{
		Element syncEl = XdsUtil.getFirstElementByTagName(sync,
			"sync");
		String className = syncEl.getAttribute("class-name");
		String srcDn = syncEl.getAttribute("src-dn");
		Entry srcEntry = XdsUtil.getSrcEntry(syncEl);

		if (!refetchAssociations(syncEl, srcEntry))
		{
			return NdsDtd.createStatusDocument(
				"warning", null,
				"Ignoring sync: <association state='disabled'/>");
		}
		
		// get the version id
		String versionId = XdsUtil.getAssociationValue(syncEl);
		String versionState = XdsUtil.getAssociationState(syncEl);

		// Without an association the sync becomes an add: the entry is read through the filter,
		// converted to an add stamped with the sync's timestamp, and swapped in for the sync
		// element so processAdd finds it.
		if (versionId.length() == 0)
		{
			Document tmpDoc;
			
			tmpDoc = readObject(srcEntry, null, className, super.filter, this, false);

			JCTimestamp timeStamp = XdsUtil.getJCTimestamp(syncEl);
			tmpDoc = convertInstanceToAdd(tmpDoc, timeStamp);
			
			Element addElement = XdsUtil.getFirstElementByTagName(
				tmpDoc, "add" );
			if (addElement == null)
			{
				// null when the conversion yields no add element.
				return null;
			}

			// copy the add element into the current document
			Node newAddElement = XdsUtil.cloneSubtree(sync, addElement);
			Node parent = syncEl.getParentNode();
			parent.replaceChild(newAddElement, syncEl);

			// return result of processing an add
			return processAdd(sync);
		}
		// Associated entries are merged with no delta, then marked processed.
		Document retDoc = processMerge(srcEntry, versionId, className, null);
		markAssociationProcessed(srcEntry, versionId, versionState);
		return retDoc;
	}

	public XmlDocument query( XmlDocument xmlDoc )
	{
		Document xdsQuery = null;
		Document xdsResp = null;
		try
		{
			if (Trace.traceLevel > 0)
				System.out.println("TRACE:  Receiving query from subscriber shim");
			if (Trace.traceLevel > 1)
				Trace.trace(xmlDoc);
			xdsQuery = xmlDoc.getDocument();
			// The shim's query runs through the input transformation first, and the answer goes
			// back through the output transformation, as in execute.
			xdsQuery = applyInputTransformation(xdsQuery,
					this.rawAppProcessor, this.rawNdsProcessor,
					this.rawAppProcessor, this.rawNdsProcessor);
			xdsResp = query(xdsQuery);
			if (xdsResp != null)
			{
				// apply output transformation to NDS docs
				xdsResp = applyOutputTransformation(xdsResp,
					this.rawNdsProcessor, this.rawAppProcessor,
					this.rawNdsProcessor, this.rawAppProcessor);
			}
		}
		catch (Throwable t)
		{
			// Any failure becomes a status document, so the shim receives a document instead of an
			// exception.
			xdsResp = NdsDtd.createStatusDocument(t, null);
		}
		XmlDocument xmlOut = new XmlDocument(xdsResp);
		if (Trace.traceLevel > 1)
		{
			Trace.trace(xmlOut);
		}
		return xmlOut;
	}

	public Document query( Document doc )
	{
		Document ret = null;
		try
		{
			// Goes straight to the query-only processor with no transformation; query(XmlDocument)
			// transforms around it.
			ret = this.queryProcessor.process(doc);
		}
		catch (Throwable t)
		{
			return NdsDtd.createStatusDocument(t, null);
		}
		return ret;
	}

	/**
	 * Returns false only when the refreshed association state is disabled; a read failure is
	 * traced and returns true with the queued associations untouched.
	 */
	protected boolean refetchAssociations(Element op, Entry srcEntry)
	{
		try
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println(
					"TRACE:  Re-reading associations in case they changed "
					+ "since this event was queued");
			}
			Node assocEls = op.getOwnerDocument().createDocumentFragment();
			// One-element array used as an out parameter for the entry's current DN.
			String curSrcDn[] = { null };
			Association.getAssociationElements(super.context,
				super.registry.getDriverDN(), srcEntry,
				assocEls, curSrcDn);
			// With several associations op keeps its queued associations and src-dn.
			if (assocEls.getChildNodes().getLength() > 1)
			{
				// more than one association: leave the event unchanged
				return true;
			}
			XdsUtil.removeChildElementsByTagName(op, "association");
			// Inserting the fragment moves its zero or one association elements to the front of
			// op; with zero, op is left unassociated and callers treat it as new.
			op.insertBefore(assocEls, op.getFirstChild());
			
			if (curSrcDn[0] != null
				&& !op.getAttribute("src-dn").equals(curSrcDn[0]))
			{
				// remember the current dn if it differs from src-dn
				op.setAttribute("current-src-dn", curSrcDn[0]);
			}
			if (XdsUtil.getAssociationState(op)
				.equals("disabled"))
			{
				return false;
			}
		}
		catch (VRDException e)
		{
			if (Trace.traceLevel > 0)
			{
				System.out.println("TRACE:  Re-reading associations failed");
			}
		}
		return true;
	}
	
	protected void shutdown()
	{
		// Handlers are unregistered before the processors shut down; super.shutdown runs last,
		// after this class's references are cleared.
		super.driver.unregisterDriverEventHandlers(this);
		if (this.queryProcessor != null)
			this.queryProcessor.shutdown();
		if (this.outputProcessor != null)
			this.outputProcessor.shutdown();
		super.driver = null;
		this.shim = null;
		this.queryProcessor = null;
		this.outputProcessor = null;
		this.appQueryProcessor = null;
		
		NDSURLConnection.setThreadBaseContext(null);
		
		super.shutdown();
	}
	
	/**
	 * Submits a document to the subscriber shim and passes the response,
	 * if any, to the output processor.
	 *
	 * @param status the document to submit
	 * @param mode bit 1 applies the command transformation; bit 2 skips
	 *			the output and input transformations
	 */
	void writeBack(Document status, int mode) throws VRDException
	{
		// With only the raw flag set, execute runs with no transformations; with neither flag,
		// value transformations run and the command transformation is skipped.
		Document retStatus = execute(status, ((mode & WritebackQueue.APPLY_COMMAND_TRANSFORMATION) != 0),
			((mode & WritebackQueue.RAW) == 0));
		if (retStatus != null)
		{
			this.outputProcessor.process(retStatus);
		}
	}
	
	/**
	 * Answers rule queries by sending them to the shim through execute, value transformations on
	 * and command transformation off; any throwable becomes a status document.
	 */
	class SubscriberAppQueryProcessor implements XdsQueryProcessor
	{
		public Document query( Document doc )
		{
			Document ret = null;
			
			try
			{
				ret = execute(doc, /*doCmdXdl*/false, /*doValXdl*/true);
			}
			catch (Throwable t)
			{
				return NdsDtd.createStatusDocument(t, null);
			}
			return ret;
		}
	}

	/**
	 * Sends rule-generated commands to the publisher with no processors and posts its response, or
	 * a status for a failure, to the output processor; output errors are only logged.
	 */
	class SrcCommandProcessor implements XdsCommandProcessor
	{
		public void execute( Document doc )
		{
			Document xdsResp = null;
			Publisher publisher;
	
			publisher = (Publisher)ThreadGroupVars.get("publisher");
			
			try
			{
				xdsResp = publisher.processCommand(doc,
					null, null, null, null, false );
			}
			catch( VRDException e )
			{
				xdsResp = NdsDtd.createStatusDocument(e, null);
			}
			if (xdsResp != null)
			{
				try
				{
					outputProcessor.process(xdsResp);
				}
				catch (VRDException e)
				{
					StatusLog.log(e);
				}
			}
			return;
		}
	}

	/**
	 * Sends rule-generated commands to the shim through execute; fatal and retry exceptions from
	 * execute become status documents here instead of propagating.
	 */
	class DestCommandProcessor implements XdsCommandProcessor
	{
		public void execute( Document doc )
		{
			Document xdsResp = null;

			try
			{
				xdsResp = Subscriber.this.execute(doc, /*doCmdXdl*/false,
													/*doValXdl*/true);
			}
			catch( VRDException e )
			{
				xdsResp = NdsDtd.createStatusDocument(e, null);
			}
			if (xdsResp != null)
			{
				try
				{
					outputProcessor.process(xdsResp);
				}
				catch (VRDException e)
				{
					StatusLog.log(e);
				}
			}
		}
	}

	/**
	 * Used by the transformations: commands go to the publisher as in SrcCommandProcessor, and
	 * queries go to the directory through query(Document).
	 */
	class RawNdsProcessor implements XdsCommandProcessor, XdsQueryProcessor
	{
		public void execute(Document doc)
		{
			Document xdsResp = null;
			Publisher publisher;

			publisher = (Publisher)ThreadGroupVars.get("publisher");
	
			try
			{
				xdsResp = publisher.processCommand(doc, null, null, null, null,
					false);
			}
			catch( VRDException e )
			{
				xdsResp = NdsDtd.createStatusDocument(e, null);
			}
			if (xdsResp != null)
			{
				try
				{
					outputProcessor.process(xdsResp);
				}
				catch (VRDException e)
				{
					StatusLog.log(e);
				}
			}
		}

		public Document query(Document doc)
		{
			return Subscriber.this.query(doc);
		}
	}

	/**
	 * Sends commands and queries to the shim with all transformations off, so calling it from
	 * within a transformation starts no further transformation.
	 */
	class RawAppProcessor implements XdsCommandProcessor, XdsQueryProcessor
	{
		public void execute(Document doc)
		{
			Document xdsResp = null;
			try
			{
				xdsResp = Subscriber.this.execute(doc, /*doCmdXdl*/false,
													/*doValXdl*/false);
			}
			catch( VRDException e )
			{
				xdsResp = NdsDtd.createStatusDocument(e, null);
			}
			if (xdsResp != null)
			{
				try
				{
					// record the driver state and check for shim errors
					registry.writeDriverState(xdsResp, "output");
					Driver.checkShimError(xdsResp, false);
					outputProcessor.process(xdsResp);
				}
				catch (VRDException e)
				{
					StatusLog.log(e);
				}
			}
		}

		public Document query(Document doc)
		{
			Document ret = null;
			try
			{
				ret = Subscriber.this.execute(doc, /*doCmdXdl*/false,
														/*doValXdl*/false);
			}
			catch (Throwable t)
			{
				return NdsDtd.createStatusDocument(t, null);
			}
			return ret;
		}
	}
}
