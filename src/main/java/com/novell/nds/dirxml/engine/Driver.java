package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.DriverShim;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.ThreadGroupLocal;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.classloader.OurLoader;
import com.novell.nds.dirxml.engine.event.DSEEventInfo;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.nds.dirxml.io.NDSStreamAttributeOutputStream;
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.util.ExpandedQName;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.Map;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.security.SecureRandom;
import java.util.Date;

import novell.jclient.JCContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Engine-side host for a driver shim.  Uses native methods to talk back to
 * the engine about the driver's state.
 */

public class Driver implements Runnable, DriverEventHandler
{
	/**
	 * The levels rise with severity, so checkShimError keeps the most severe status by plain
	 * numeric comparison.
	 */
	public final static int ERROR_LEVEL_SUCCESS = 0;
	public final static int ERROR_LEVEL_WARNING = 1;
	public final static int ERROR_LEVEL_ERROR = 2;
	public final static int ERROR_LEVEL_FATAL = 3;

	/**
	 * This is static, so every submitEvent on any Driver overwrites it and the last caller wins.
	 */
	public static boolean byteOrderLoHi = true;

	protected boolean getSchema = false;

	/**
	 ** Access to the configuration and persistent state of the driver is
	 ** provided through this registry.  The registry also contains accessors
	 ** for retrieving the driver's configuration and driver map parameter
	 ** sets needed for initialization.
	 **/
	protected ConfigAbstraction registry;

	/*
	 ** true when the driver is in the shutdown process.
	 */
	protected boolean shuttingDown = false;

	/**
	 ** Indicates that the driver has checked its driver ID info.
	 **/
	protected boolean checkedDriverId = false;

	/**
	 ** These constants are used to track the status of this metadriver's
	 ** initializations (that is, of the subscriber, publisher, and shim).
	 **/
	static final int INIT_STATE_DOWN             = 0x0;
	/**
	 * These are bit flags that setInitState ORs together. INIT_STATE_UP is 0xF, the four flags
	 * below combined. ABORT is a separate bit and is not part of UP.
	 */
	static final int INIT_STATE_DRIVER_INIT      = 0x1;
	static final int INIT_STATE_SUBSCRIBER_INIT  = 0x2;
	static final int INIT_STATE_PUBLISHER_INIT   = 0x4;
	static final int INIT_STATE_PUBLISHER_START  = 0x8;
	static final int INIT_STATE_ABORT            = 0x10;
	static final int INIT_STATE_UP               = (INIT_STATE_DRIVER_INIT|INIT_STATE_SUBSCRIBER_INIT|INIT_STATE_PUBLISHER_INIT|INIT_STATE_PUBLISHER_START);

	/**
	 ** During the init process, the init state flags are set.  This init
	 ** state is also used during shutdown to determine if the driver fully
	 ** initialized before it was asked to shutdown.
	 **/
	protected int initState = INIT_STATE_DOWN;

	/**
	 ** How long shutdown will wait for the driver to initialize.
	 **/
	// Wait 60 seconds for driver to be fully up during shutdown.
	private static final int MAX_WAIT_ITERATIONS = 600;
	/**
	 * Each wait step sleeps 100 ms, and a trace line is printed every 50 steps, i.e. every 5
	 * seconds of waiting.
	 */
	private static final int WAIT_SLEEP_TIME = 100;
	private static final int WAIT_TRACE_COUNT = 50;

	/**
	 ** These variables retain the input to the driver for the duration of
	 ** one "document", which is handed to the subscriber at the end of the
	 ** transaction.
	 **/
	protected Document ndsDoc;
	protected Element ndInput;

	protected DriverShim driverShim;
	protected SubscriptionShim subscriptionShim;

	/**
	 ** The subscriber and publisher metadrivers service events for the
	 ** subscription and publication shim.
	 **/
	protected Publisher publisher;
	protected Subscriber subscriber;

	/**
	 ** Directory context used by the worker thread.
	 **/
	protected JCContext context;

	/**
	 * sdGate guards initState and shuttingDown. Readers and writers of both take this lock.
	 */
	protected Object sdGate = new Object();

	/**
	 ** This is the time the shim was started.
	 **/
	protected Date startTime;

	/**
	 ** List of DriverEventHandler registrations consulted while processing
	 ** driver events.
	 **/
	protected Object driverEventGate = new Object();
	/**
	 * The list is created on the first registration and is null until then. Entries are matched
	 * with DriverEventRegistrationEntry.equals.
	 */
	protected ArrayList driverEventList;

	private Element appSchema;

	/**
	 ** Flag set for drivers that are trusted to receive sensitive data.
	 **/
	private boolean isTrustedDriver = false;

	/**
	 ** Key used to encrypt sensitive attribute values leaving this driver.
	 **/
	private byte[] outKey;

	/**
	 ** Key received for accessing sensitive attribute values coming in.
	 **/
	private byte[] inKey;

	/**
	 ** Names of the attributes that contain sensitive information.
	 **/
	private static String[] sensitiveAttrs = new String[] { "Private Key", "CA Private Key", "Passwords Used" };

	/**
	 ** Gate for protecting against multiple initializations of the Trace class
	 **/
	private static Object traceInitGate = new Object();
	private static boolean traceInitialized = false;

	private static double ENGINE_TRACE_PRIORITY = 10.0;

	/**
	 ** The following variables are used for multi-threading access to the
	 ** shim.
	 **/
	ThreadGroup driverGroup;
	Thread workerThread;

	static final int NOTIFY_BEGINDOC               = 0;
	static final int NOTIFY_ENDDOC                 = 1;
	static final int NOTIFY_COMMIT                 = 2;
	static final int NOTIFY_ABORT                  = 3;
	static final int NOTIFY_SHUTDOWN               = 4;
	static final int NOTIFY_SUBMITEVENT            = 5;
	static final int NOTIFY_PUBLISHERWRITEBACK     = 6;

	static final int DRIVER_EVENT_UPDATE_TRACE     = 1;
	static final int DRIVER_EVENT_RELOAD           = 2;
	static final int DRIVER_EVENT_UPDATE_LOG_LEVEL = 3;

	/**
	 * This is a single request slot shared by the caller and the worker. It is only written while
	 * invokeWorker holds the workerThread lock, so only one request is outstanding at a time.
	 */
	int notificationCode;
	Object notificationParam1;
	Object notificationParam2;
	Throwable workerException;

	static {
		// Enable the NDS URL handlers.
		NDSURLConnection.enableURLHandlers();

		// Initialize the trace filter to hide sensitive data.
		Trace_DOMWriter.AttributeEntry[] addAttrValueAttr =
			new Trace_DOMWriter.AttributeEntry[sensitiveAttrs.length];
		for (int i=0; i<sensitiveAttrs.length; i++) {
			addAttrValueAttr[i] =
				new Trace_DOMWriter.AttributeEntry("attr-name", sensitiveAttrs[i]);
		}
		// Password elements are registered without attribute entries. The attribute-bearing
		// elements are matched by their attr-name against sensitiveAttrs.
		Trace_DOMWriter.ElementEntry[] filterElements = new Trace_DOMWriter.ElementEntry[] {
			new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "password"), null),
			new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "check-password"), null),
			new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "old-password"), null),
			new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "add-attr"), addAttrValueAttr),
			new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "modify-attr"), addAttrValueAttr),
			new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "search-attr"), addAttrValueAttr),
			new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "attr"), addAttrValueAttr),
			};

		// Create a map with the element names as keys
		Map sensitiveElements = new HashMap();
		// Keys are the element QNames in the empty namespace. A repeated name would replace the
		// earlier entry.
		for (int i=0; i<filterElements.length; i++) {
			sensitiveElements.put(filterElements[i].getName(), filterElements[i]);
		}
		Trace.setSensitiveElements(sensitiveElements);
	}

	/**
	 ** Constructor - Creates the driver for a given driver DN in a specified
	 ** tree and starts its worker thread.
	 **
	 ** @param treeName tree to access the driver in
	 ** @param driverDN the DN of the driver to be loaded
	 ** @param getSchema only get the schema from this driver and don't do
	 **                  any other initialization operations when initializing
	 **                  this driver.
	 **
	 ** @exception VRDException thrown on error
	 **/
	public Driver(String treeName, String driverDN, boolean getSchema) throws VRDException
	{
		// Setup the JVM's context ClassLoader.
		try {
			// A failure to set the context class loader is ignored, and construction continues.
			OurLoader.getLoader().refresh();
			OurLoader.getLoader().setAsCurrentThreadContextClassLoader();
		} catch (Throwable e) {
			// Ignore
		}

		// Try to initialize Trace.  If this fails then there is a real problem.
		synchronized (traceInitGate) {
			// Trace is registered once per JVM. If registration throws, the flag stays false and
			// the next Driver tries again.
			if (Driver.traceInitialized == false) {
				// Define the trace implementation.
				try {
					com.novell.nds.dirxml.driver.Trace.registerImpl(Class.forName("com.novell.nds.dirxml.engine.TraceImpl"), Driver.ENGINE_TRACE_PRIORITY);
					Driver.traceInitialized = true;
				} catch (ClassNotFoundException e) {
					VRDException vrde = new VRDException(e);
					StatusLog.log(vrde);
					throw (vrde);
				}
			}
		}

		// Instantiate the registry
		try {
			registry = new ConfigAbstraction(treeName, driverDN);

			SchemaCache.init(null);

			this.getSchema = getSchema;
			// This blocks until the worker thread has finished initializing, and rethrows any
			// error the worker hit.
			setupWorkerThread(driverDN);
		} // catch and rethrow with logging
		catch (VRDException e) {
			StatusLog.log(e);
			throw e;
		}
	}

	/**
	 ** Abandon the current unit of work (called when aborting a transaction)
	 **
	 ** @throws VRDException on error
	 **/
	public void abort()
		throws VRDException
	{
		// invokeWorker returns false only on the worker thread. The body below therefore always
		// runs there, either called directly or dispatched from run().
		if (invokeWorker(NOTIFY_ABORT, null, null) == false) {
			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Abort transaction requested");
			}

			ndsDoc = null;
			ndInput = null;
		}
	}

	/**
	 ** Starts a new transaction document on the worker thread.
	 **
	 ** @throws VRDException
	 **/
	public void beginDoc()
		throws VRDException
	{
		if (invokeWorker(NOTIFY_BEGINDOC, null, null) == false) {
			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Start transaction");
			}

			// Events from submitEvent are appended under this "input" element until endDoc.
			ndInput = NdsDtd.createDoc("input");
			ndsDoc = ndInput.getOwnerDocument();
		}
	}

	/**
	 ** Check the document for a status node from the shim and check the
	 ** contents.
	 **
	 ** @param doc XmlDocument containing the element to check
	 ** @params logErrors Flags whether to log found errors.
	 **
	 ** @return An error code value constant for the most severe status found
	 ** @throws VRDException on error
	 **/
	static public int checkShimError(XmlDocument doc, boolean logErrors)
		throws VRDException
	{
		int retVal;

		if (doc != null) {
			retVal = checkShimError(doc.getDocument(), logErrors);
		} else {
			retVal = ERROR_LEVEL_SUCCESS;
		}
		return (retVal);
	}

	/**
	 ** Check the document for a status node from the shim and check the
	 ** contents.
	 **
	 ** @param doc Document to check
	 ** @params logErrors Flags whether to log found errors.
	 **
	 ** @return An error code value constant for the most severe status found
	 ** @throws VRDException on error
	 **/
	static public int checkShimError(Document doc, boolean logErrors)
		throws VRDException
	{
		if (doc == null) {
			return ERROR_LEVEL_SUCCESS;
		}

		NodeList nl =
			doc.getElementsByTagName("status");
		// A document without any status element counts as success.
		if (nl.item(0) == null) {
			return ERROR_LEVEL_SUCCESS;
		} // Acceptable to have it.

		int rc = 0;
		int flags = ERROR_LEVEL_SUCCESS;
		Element el;

		// getElementsByTagName finds status elements at any depth, in document order. A fatal or
		// retry status throws at once, so statuses after it are not looked at.
		while ((el = (Element) nl.item(rc++)) != null) {
			String level = el.getAttribute("level");
			if (level.equals("success")) {
				// For now, just trace that success occurred
				if (Trace.traceLevel > 1) {
					String str = StatusLog.getStatusMessage(el);
					if (Trace.traceLevel >= 1) {
						System.out.println("TRACE:  " + str);
					}
				}
			}
			else if (level.equals("fatal")) {
				// Callers and handleWorkerException treat -270 as fatal and -269 as retry. Unknown
				// level values fall through every branch and are ignored.
				throw new VRDException(VRDException.VR_FATAL_DRIVER_ERROR,
					StatusLog.getStatusMessage(el));
			}
			else if (level.equals("retry")) {
				// Retry requests are passed on to the caller.
				throw new VRDException(VRDException.VR_RETRY_ERROR,
					StatusLog.getStatusMessage(el));
			}
			else if (level.equals("error")) {
				if (logErrors) {
					StatusLog.log(el);
				}
				// Example: the statuses warning, error, warning yield ERROR_LEVEL_ERROR (2).
				if (flags < ERROR_LEVEL_ERROR) {
					flags = ERROR_LEVEL_ERROR;
				}
			}
			else if (level.equals("warning")) {
				if (logErrors) {
					StatusLog.log(el);
				}
				if (flags < ERROR_LEVEL_WARNING) {
					flags = ERROR_LEVEL_WARNING;
				}
			}
		}

		return (flags);
	}

	/**
	 ** Complete the transaction unit of work (called when committing a
	 ** transaction)
	 ** @throws VRDException on error
	 **/
	public void commit()
		throws VRDException
	{
		if (invokeWorker(NOTIFY_COMMIT, null, null) == false) {
			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Commit transaction requested");
			}

			ndsDoc = null;
			ndInput = null;
		}
	}

	/**
	 ** Ends the transaction document and hands its events to the
	 ** subscriber on the worker thread.
	 **
	 ** @throws VRDException
	 **/
	public void endDoc()
		throws VRDException
	{
		if (invokeWorker(NOTIFY_ENDDOC, null, null) == false) {
			// No beginDoc, or the document was already committed or aborted.
			if (ndInput == null) {
				return;
			}

			if (Trace.traceLevel > 3) {
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  Received transaction");
				}

				Document doc = ndsDoc;
				if (doc == null) {
					if (Trace.traceLevel >= 2) {
						System.out.println("TRACE:  Null document");
					}
				} else {
					Trace.trace(new XmlDocument(doc));
				}
			}

			// This runs before the empty check because it removes the null-operation,
			// driver-filter and own-rename children. When nothing is left, the subscriber is not
			// called.
			handleDriverEvents();
			if (ndInput.getFirstChild() != null) {
				if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
					System.out.println("TRACE:  Processing events for transaction");
				}

				this.subscriber.processEvents(ndsDoc);
				if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
					System.out.println("TRACE:  End transaction");
				}
			}
		}
	}

	/**
	 ** Accesses the key received for sensitive data coming into this
	 ** driver.
	 **
	 ** @return the incoming key
	 **/
	byte[] getInKey()
	{
		return (this.inKey);
	}

	protected int getInitState()
	{
		synchronized (this.sdGate) {
			return (this.initState);
		}
	}

	/**
	 ** Accesses the key used to encrypt sensitive attribute values sent out
	 ** of this driver.
	 **
	 ** @return the outgoing key
	 **/
	byte[] getOutKey()
	{
		return (this.outKey);
	}

	protected Element getShimSchema()
		throws Exception
	{
		// This is a separate shim instance from the one startShim keeps in this.driverShim.
		DriverShim driverShim = loadShim();

		try {
			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Calling driver shim getSchema");
			}

			XmlDocument inDoc =
				new XmlDocument(registry.getInitParams(null, "", ""));
			if (Trace.traceLevel > 1) {
				Trace.trace(inDoc);
			}

			XmlDocument outDoc = driverShim.getSchema(inDoc);
			driverShim = null; // from here on the shim is not destroyed on error

			if (Trace.traceLevel > 1) {
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  DriverShim.getSchema() returned:");
				}
				Trace.trace(outDoc);
			}

			if (outDoc != null) {
				// This may throw a VRDException if there is a status
				checkShimError(outDoc.getDocument(), true);
			}

			if (outDoc != null) {
				Document doc = outDoc.getDocument();
				if (doc != null) {
					// The schema is stored as UTF-8 with an XML declaration in the driver object's
					// DirXML-ApplicationSchema attribute.
					Element schemaNode =
						XdsUtil.getFirstElementByTagName(doc, "schema-def");
					if (schemaNode != null) {
						// Store the schema on the driver object.
						OutputStream outStream =
							new NDSStreamAttributeOutputStream(
								registry.getContext(), registry.getDriverDN(),
								"DirXML-ApplicationSchema");
						DOMWriter writer = new DOMWriter(schemaNode, outStream, "UTF-8");
						writer.setWriteDeclaration(true);

						// Pretty print the document.
						writer.setIndent(true);

						try {
							writer.write();
						} finally {
							outStream.close();
						}
						return (schemaNode);
					}
				}
			}
		}
		catch (Throwable t) {
			// Every Throwable lands here, including fatal and retry statuses from checkShimError.
			// The method then returns null.
			if (driverShim instanceof NativeDriverShim) {
				((NativeDriverShim) driverShim).destroy();
			}
		}

		return (null);
	}

	/*
	 ** Handles the driver events this driver registered for: trace updates,
	 ** log level updates and shim reloads.
	 */
	public void handleDriverEvent(long entryID, String attrName, int eventCode)
		throws VRDException
	{
		if (eventCode == DRIVER_EVENT_UPDATE_TRACE) {
			this.registry.initializeTrace();
		}

		if (eventCode == DRIVER_EVENT_UPDATE_LOG_LEVEL) {
			this.registry.setDriverLogInfo();
			return;
		}

		if (eventCode == DRIVER_EVENT_RELOAD) {
			reloadShim(null);
		}
	}

	// Processes the driver-related operations in the current input document:
	// null operations are dropped, filter changes and renames of this driver
	// reload the shim, and modifies are dispatched to the registered driver
	// event handlers.  The shim is reloaded at most once per document.
	protected void handleDriverEvents()
	{
		// The children are copied to an array first, so removing a child from ndInput does not
		// disturb the loop.
		Element[] elements = XdsUtil.getChildElements(ndInput);
		boolean beenThere = false;

		for (int i=0; i < elements.length; i++) {
			Element elem = elements[i];
			String opName = elem.getNodeName();
			Date timestamp = XdsUtil.getTimestamp(elem);

			// Null operations are dropped and never reach the subscriber.
			if (opName.equals("null-operation")) {
				ndInput.removeChild(elem);
				continue;
			}

			if (opName.equals("driver-filter")) {
				ndInput.removeChild(elem);
				// Events without a timestamp, or newer than the current shim's start, cause a
				// reload. Older ones predate the running shim. beenThere limits this to one reload
				// per document.
				if ((beenThere == false) && ((timestamp == null) ||
					timestamp.after(this.startTime))) {
					reloadShim(null);
					beenThere = true;
				}
				continue;
			}

			// Handle renames of this driver object.
			else if (opName.equals("rename")) {
				Entry srcEntry = null;
				try {
					srcEntry = XdsUtil.getSrcEntry(elem);
				} catch (VRDException e) {
					// A source that cannot be resolved is not this driver's entry, so the event stays
					// for the subscriber.
					continue;
				}

				long entryID = srcEntry.getEntryID();
				// Only renames of this driver's own entry are consumed here. Other renames stay in
				// the document for the subscriber.
				if (entryID == this.registry.getDriverID()) {
					JCContext context = null;

					// The event is consumed here.
					ndInput.removeChild(elem);
					try {
						srcEntry = new Entry(entryID);
						context = this.context.duplicate();
						srcEntry.initDN(context);
					} catch (Exception e) {
						StatusLog.log(e);
						killDriver();
					} finally {
						if (context != null) {
							context.free();
						}
					}

					if ((beenThere == false) && ((timestamp == null) ||
							timestamp.after(this.startTime))) {
						// Reload the shim under the driver's new DN.
						reloadShim(srcEntry.getDN());
						beenThere = true;
					}
				}
			}
			else if (opName.equals("modify") && (beenThere == false) &&
				((timestamp == null) || timestamp.after(this.startTime))) {
				synchronized (this.driverEventGate) {
					try {
						Entry srcEntry = XdsUtil.getSrcEntry(elem);
						long srcEntryID = srcEntry.getEntryID();

						if (this.driverEventList != null) {
							// The loop works on a snapshot array. A handler may register or
							// unregister while the lock is held by this thread without disturbing
							// the loop.
							Object[] array = this.driverEventList.toArray();

							for (int j=0; j < array.length; j++) {
								DriverEventRegistrationEntry entry = (DriverEventRegistrationEntry) array[j];

								if ((entry.entryID == srcEntryID) &&
									(XdsUtil.getFirstChildElementByTagNameWithAttrValueIgnoreCase(elem, "*", "attr-name", entry.attrName) != null)) {
									entry.handler.handleDriverEvent(entry.entryID, entry.attrName, entry.eventCode);
									// A reload by this driver counts as the one reload for the
									// document, so later filter or rename events skip reloading.
									if ((entry.handler == this) && (entry.eventCode == DRIVER_EVENT_RELOAD)) {
										beenThere = true; // Avoid processing twice
									}
								}
							}
						}
					} catch (VRDException e) {
						StatusLog.log(e);
						killDriver();
					}
				}
			}
		}
	}

	protected void handleWorkerException()
		throws VRDException
	{
		// Every stored error is logged. Only fatal (-270) and retry (-269) errors reach the
		// caller; the others are dropped here.
		if (this.workerException != null) {
			// "Eat" the stored exception and set the field to null.
			Throwable t = this.workerException;
			this.workerException = null;

			StatusLog.log(t);

			if (t instanceof VRDException) {
				VRDException ex = (VRDException) t;
				// Fatal and retry errors are passed on to the caller.
				if (ex.getErrorCode() == VRDException.VR_FATAL_DRIVER_ERROR) {
					throw (ex);
				}
				if (ex.getErrorCode() == VRDException.VR_RETRY_ERROR) {
					throw (ex);
				}
			}
		}
	}

	protected boolean invokeWorker(int notificationCode, Object param1, Object param2)
		throws VRDException
	{
		// On the worker thread the caller does the work itself. Returning false tells it to do so.
		if (Thread.currentThread() == this.workerThread) {
			return (false);
		}

		// The workerThread lock serializes callers. The inner lock on this is the monitor that
		// run() waits and notifies on.
		synchronized (this.workerThread) {
			synchronized (this) {
				if (isShuttingDown() == true) {
					throw (new VRDException(VRDException.VR_RETRY_ERROR, "Unable to writeback because driver is shutting down"));
				}

				this.notificationCode = notificationCode;
				this.notificationParam1 = param1;
				this.notificationParam2 = param2;
				// wait() releases this lock so the worker, whose run() holds the same monitor, can
				// process the request. The worker's notify() after processing wakes this caller.
				notify(); // Wakeup worker
				try {
					wait(); // Wait for reply
				} catch (InterruptedException ex) {
					// Ignore and move on regardless
				}
			}

			// This runs after the monitor on this is released, but still under the workerThread
			// lock, so no other request can overwrite workerException first.
			handleWorkerException();
		}

		return (true);
	}

	static boolean isSensitiveData(String attrName)
	{
		// The match ignores case. A null name is never sensitive.
		if (attrName != null) {
			for (int i=0; i<Driver.sensitiveAttrs.length; i++) {
				if (attrName.equalsIgnoreCase(Driver.sensitiveAttrs[i])) {
					return (true);
				}
			}

			return (false);
		}

		return (false);
	}

	// Returns true while the driver is shutting down.
	protected boolean isShuttingDown()
	{
		synchronized (this.sdGate) {
			return (this.shuttingDown);
		}
	}

	protected boolean isStarted()
	{
		synchronized (this.sdGate) {
			// Any bit, ABORT included, counts as started.
			if (this.initState == INIT_STATE_DOWN) {
				return (false);
			}
		}

		return (true);
	}

	/**
	 ** Returns the flag indicating whether the loaded shim is a trusted
	 ** driver that may receive sensitive information.
	 **
	 ** @return true if access is allowed to sensitive information
	 **/
	boolean isTrustedDriver()
	{
		return (this.isTrustedDriver);
	}

	protected boolean isUp()
	{
		synchronized (this.sdGate) {
			// All four init bits must be set. ABORT alone never makes this true.
			if ((this.initState & INIT_STATE_UP) != INIT_STATE_UP) {
				return (false);
			}
		}

		return (true);
	}

	/**
	 ** killDriver() - Kills this driver.
	 **/
	protected void killDriver()
	{
		killDriver(this.registry.getDriverID());
	}

	/**
	 ** killDriver() - Issue the kill of the driver identified by the driverID
	 ** to stop the execution of the driver due to a fatal flaw.
	 **
	 ** @param driverID driver ID to kill
	 **/
	private native void killDriver(long driverID);

	/**
	 ** loadShim() - Loads the Java or native shim configured for this
	 ** driver.
	 **
	 ** @throws Exception anything can be thrown
	 **/
	protected DriverShim loadShim()
		throws Exception
	{
		// Load the name of the driver to call from the registry
		String javaName = registry.getJavaDriverName();
		DriverShim driverShim = null;

		if (javaName != null) {
			if (Trace.traceLevel > 0) {
				String str =
					new StringBuffer("Loading java shim: ").
						append(javaName).toString();
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  " + str);
				}
			}

			// Load the shim class through OurLoader.
			driverShim = (DriverShim) OurLoader.getLoader().loadClass(javaName)
				.getDeclaredConstructor().newInstance();

			// Only these shims are trusted with sensitive data.
			this.isTrustedDriver =
				(javaName.equals("com.novell.nds.dirxml.driver.nds.DriverShimImpl")
				|| javaName.equals("com.novell.nds.dirxml.driver.legacynds.LegacyNDSDriverShim"));
		} else {
			String nativeName = registry.getCDriverName();
			if (nativeName == null) {
				throw (new VRDException(VRDException.VR_DRIVER_NOT_CONFIGURED));
			}

			if (Trace.traceLevel > 0) {
				String str =
					new StringBuffer("Loading native shim: ").
						append(nativeName).toString();
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  " + str);
				}
			}

			// Native shims do not change isTrustedDriver.
			driverShim = new NativeDriverShim(nativeName);
		}

		// A trusted driver gets an out key used to encrypt sensitive data
		// on the way out.
		if (this.isTrustedDriver) {
			// A fresh random key is made on every load of a trusted shim, so a reload replaces the
			// key.
			this.outKey = generateOutKey();
		}

		return (driverShim);
	}

	/**
	 ** Checks for an exception caught by the worker thread and upon finding
	 ** one re-throws it, wrapping anything that is not a VRDException.
	 **
	 ** @throws VRDException
	 **/
	protected void propagateWorkerException()
		throws VRDException
	{
		if (this.workerException != null) {
			// "Eat" the stored exception and set the field to null.
			Throwable t = this.workerException;
			this.workerException = null;

			// Unlike handleWorkerException, this rethrows every stored error, wrapping anything
			// that is not a VRDException.
			if (t instanceof VRDException) {
				throw (VRDException) t;
			}

			throw (new VRDException(t));
		}
	}

	public void publisherWriteback(Document doc, int flags)
		throws VRDException
	{
		try {
			// When not on the worker thread, this call comes back to this method on the worker,
			// with flags boxed as an Integer.
			if (invokeWorker(NOTIFY_PUBLISHERWRITEBACK, doc, new Integer(flags)) == false) {
				this.subscriber.writeBack(doc, flags);
			}
		} catch (Throwable t) {
			if (t instanceof VRDException) {
				VRDException ex = (VRDException) t;
				// Only retry errors reach the caller. Fatal and all other errors are logged and
				// swallowed.
				if (ex.getErrorCode() == VRDException.VR_RETRY_ERROR) {
					// Rethrow
					throw (ex);
				}

				// Log other errors without rethrowing.
				StatusLog.log(t);
			}
			else {
				StatusLog.log(t);
			}
		}
	}

	void registerDriverEventHandler(long entryID, String attrName, int eventCode, DriverEventHandler handler)
	{
		synchronized (this.driverEventGate) {
			DriverEventRegistrationEntry entry =
				new DriverEventRegistrationEntry(entryID, attrName, eventCode, handler);
			// Removing an equal entry first means registering twice replaces the entry rather than
			// adding a second one.
			if (this.driverEventList == null) {
				this.driverEventList = new ArrayList();
			} else {
				this.driverEventList.remove(entry);
			}

			this.driverEventList.add(entry);
		}
	}

	void registerForDriverEvents()
	{
		long driverID = this.registry.getDriverID();
		long driverSetID = this.registry.getDriverSetID();

		// Register for Trace changes at the driver set level.
		registerDriverEventHandler(driverSetID, "DirXML-DriverTraceLevel", DRIVER_EVENT_UPDATE_TRACE, this);
		registerDriverEventHandler(driverSetID, "DirXML-XSLTraceLevel", DRIVER_EVENT_UPDATE_TRACE, this);
		registerDriverEventHandler(driverSetID, "DirXML-JavaTraceFile", DRIVER_EVENT_UPDATE_TRACE, this);

		// Register for changes on the driver that indicate a reload is required
		registerDriverEventHandler(driverID, "DirXML-ShimAuthID", DRIVER_EVENT_RELOAD, this);
		registerDriverEventHandler(driverID, "DirXML-ShimAuthServer", DRIVER_EVENT_RELOAD, this);
		registerDriverEventHandler(driverID, "DirXML-ShimConfigInfo", DRIVER_EVENT_RELOAD, this);

		// Register for driver trace level changes at the driver level
		registerDriverEventHandler(driverID, "DirXML-DriverTraceLevel", DRIVER_EVENT_UPDATE_LOG_LEVEL, this);

		// Register for log changes at the driver level
		registerDriverEventHandler(driverID, "DirXML-LogLimit", DRIVER_EVENT_UPDATE_LOG_LEVEL, this);
	}

	protected void reloadShim(String srcDN)
	{
		try {
			// When reached from endDoc this runs on the worker thread. shutdown() then takes the
			// in-thread path and keeps the worker thread and registry.
			shutdown();

			if(srcDN != null) {
				// Load the registry for the new DN
				this.registry = new ConfigAbstraction(registry.getTreeName(), srcDN);

				// Update the thread's vars that point to the former reference.
				ThreadGroupVars.put("registry", this.registry);

				// we also need to refresh the vrDriverDN threadgroup var 
				ThreadGroupVars.put("vrDriverDN", srcDN);

				// The driver DN is refreshed in all three places that hold it, because the rename
				// changed it.
				ThreadGroupLocal.put("driverDN", srcDN);
			}

			// reload the filters
			this.registry.reloadSubscriberFilter();
			this.registry.reloadPublisherFilter();

			// initialize the trace settings
			this.registry.initializeTrace();

			// start the shim again
			this.shuttingDown = false;
			// shuttingDown is cleared first so invokeWorker accepts requests again. Any failure
			// during the reload kills the driver.
			startShim();
		} catch (Throwable t) {
			StatusLog.log(t);
			killDriver();
		}
	}


	public synchronized void run()
	{
		// run() is synchronized. The worker holds the monitor except while in wait(), which is
		// what makes the notify/wait handoff with invokeWorker and setupWorkerThread work.
		boolean doneInitializing = false;
		boolean needShutdown = false;

		// Initialize
		try {
			workerException = null;
			ThreadVars.put("channel", "subscriber");

			if (this.getSchema) {
				getShimSchema();
				doneInitializing = true;
			} else {
				// needShutdown is set before startShim can fail part way, so the catch below shuts
				// down what did start.
				startShim();
				needShutdown = true;

				// get a JCContext for use on this thread
				this.context = this.registry.getContext();
			}

			// Register for driver change events used for handling driver
			// reload and tracing changes.
			registerForDriverEvents();
		}
		catch (Throwable t) {
			// The failure is passed to the creating thread by way of
			// the notify()/wait() dance.
			if (needShutdown) {
				// Don't abort the shim until it finishes starting up.
				try {
					waitForDriverUp();
					shutdown();
				} catch (Throwable exp) {
					// Ignore if errors occur.
				}
			}

			// ABORT is set so waitForDriverUp stops waiting, and the stored error is rethrown by
			// propagateWorkerException in the creating thread.
			workerException = t;
			doneInitializing = true;
			setInitState(INIT_STATE_ABORT);
		}

		// Let the creating thread continue.
		notify();

		// Wait for further commands.
		while (doneInitializing == false) {
			try {
				// An interrupt skips straight back to waiting, without processing the request
				// slot.
				wait();
			} catch (InterruptedException ex) {
				continue;
			}

			// Process the single outstanding request.
			try {
				workerException = null;

				switch (this.notificationCode) {
				case NOTIFY_BEGINDOC:
					beginDoc();
					break;

				case NOTIFY_ENDDOC:
					// The driver ID is checked once, before the first end of document.
					if (this.checkedDriverId == false) {
						try {
							this.subscriber.checkDriverId();
							this.checkedDriverId = true;
						} catch (VRDException e) {
							// A non-retry failure marks the check done and kills the driver. A
							// retry failure leaves it unchecked, so the next end of document
							// checks again after the 30 second delay.
							if (e.getErrorCode() != VRDException.VR_RETRY_ERROR) {
								// Mark as checked and stop the driver.
								this.checkedDriverId = true;
								killDriver();
							}
							else {
								// Retry this driver again in 30 seconds
								setDriverRetryDelay(30);
							}

							// The error is also rethrown into workerException, so the caller of
							// invokeWorker sees it.
							throw (e);
						}
					}

					endDoc();
					break;

				case NOTIFY_ABORT:
					abort();
					break;

				case NOTIFY_COMMIT:
					commit();
					break;

				case NOTIFY_SHUTDOWN:
					waitForDriverUp();
					// Setting this ends the loop after the reply notify below.
					doneInitializing = true;

					// Perform the shutdown on this thread.
					shutdown();
					break;

				case NOTIFY_SUBMITEVENT:
					submitEvent((byte[])this.notificationParam1, ((Boolean) this.notificationParam2).booleanValue());
					break;

				case NOTIFY_PUBLISHERWRITEBACK:
					publisherWriteback((Document) this.notificationParam1, ((Integer)this.notificationParam2).intValue());
					break;

				default:
					throw (new VRDException("Unknown notification code"));
				}
			}
			catch (Throwable t) {
				// Any failure is handed to the waiting caller, and the worker keeps serving
				// requests.
				workerException = t;
			}

			// Tell the caller we processed the operation.
			notify();
		}

		// Wakes any other thread still waiting on this monitor before the worker exits.
		notifyAll();

		// We need to remove variables from the ThreadVars map for this worker
		// thread because it is going away.
		ThreadVars.removeAll();
		ThreadGroupVars.removeAll();
		ThreadGroupLocal.cleanup();
	}

	private byte[] generateOutKey()
		throws VRDException
	{
		UID uid = new UID();
		InetAddress localAddr;
		try {
			localAddr = InetAddress.getLocalHost();
		} catch (UnknownHostException uhe) {
			throw new VRDException(uhe);
		}

		// The key is twice as long as the bytes of the UID and the bytes of
		// the InetAddress together, and is filled from a SecureRandom.
		byte[] uidBytes = uid.toString().getBytes();
		byte[] addressBytes = localAddr.getAddress();
		// The UID and the address only fix the key length; the content comes entirely from
		// SecureRandom. Example: a 30-byte UID string and a 4-byte IPv4 address give (30 + 4) * 2
		// = 68 bytes.
		byte[] key = new byte[(uidBytes.length + addressBytes.length) * 2];
		new SecureRandom().nextBytes(key);

		// All done.
		return (key);
	}

	protected void setDriverRetryDelay(int delayInSeconds)
	{
		setDriverRetryDelay(this.registry.getDriverID(), delayInSeconds);
	}

	/**
	 ** Sets the number of seconds that the engine should hold off retrying 
	 ** this driver.
	 **
	 ** @param driverID identifies the driver to throttle the delay on
	 ** @param delayInSeconds interval duration (in seconds) for the retry
	 ** delay.
	 **/
	private native void setDriverRetryDelay(long driverID, int delayInSeconds);

	/**
	 ** Sets the key for accessing incoming sensitive data.
	 **
	 ** @param key symmetric key to allow access to sensitive data
	 **/
	void setInKey(byte[] key)
	{
		this.inKey = key;
	}

	void setInitState(int stateFlag)
	{
		synchronized (this.sdGate) {
			// Bits are only added here, never cleared.
			this.initState |= stateFlag;
		}
	}

	/**
	 ** Initializes a thread group where the Driver's worker thread will
	 ** perform any necessary work, starts the worker thread and waits for
	 ** it to finish initializing.
	 ** @see beginDoc()
	 **
	 ** @params driverDN String containing the driver DN being initialized
	 **                  and will be used to create the name of the the thread
	 **                  group.
	 **
	 ** @throws VRDException
	 **/
	protected synchronized void setupWorkerThread(String driverDN)
		throws VRDException
	{
		if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
			System.out.println("TRACE:  creating Driver workerThread");
		}

		this.driverGroup = new ThreadGroup(driverDN);

		// need to put the vr driverDN value into the thread group var
		ThreadGroupVars.put(this.driverGroup, "vrDriverDN", driverDN);

		// need to put the registry object into the thread group var
		ThreadGroupVars.put(this.driverGroup, "registry", this.registry);

		// need to put the vr drivername value into the ThreadGroupLocal 
		ThreadGroup saved = ThreadGroupLocal.setThreadProxyGroup(this.driverGroup);
		// The proxy group is swapped so driverDN is stored for the new driver group instead of the
		// caller's. The caller's group is restored right after.
		ThreadGroupLocal.put("driverDN", driverDN);
		ThreadGroupLocal.setThreadProxyGroup(saved);

		this.registry.setDriverLogInfo();

		this.workerThread = new Thread(this.driverGroup,
				this,
				driverDN);

		// The worker notifies us once it has initialized.
		this.workerThread.start();
		try {
			// This method is synchronized, so run() cannot enter its body until this wait()
			// releases the monitor, and its first notify() cannot be missed.
			wait();
		} catch (InterruptedException ex) { // Gonna wait anyway
			;
		}

		propagateWorkerException();

		if (this.getSchema == false) {
			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Subscriber workerThread created and initialized");
			}
		} else if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
			System.out.println("TRACE:  Get schema operation successful");
		}
	}

	/**
	 ** Shuts the driver down.  On the worker thread this shuts down the
	 ** shim, subscriber and publisher; otherwise the worker thread is asked
	 ** to do so and then the worker thread and registry are released.
	 **
	 ** @throws VRDException on error
	 **/
	public void shutdown()
		throws VRDException
	{
		XmlDocument outDoc = null;
		// The DN is read first because the caller-side path nulls driverGroup at its end.
		String dn = (String) ThreadGroupVars.get(this.driverGroup, "vrDriverDN");

		// With no worker thread, only the caller-side release below runs.
		if (this.workerThread != null && invokeWorker(NOTIFY_SHUTDOWN, null, null) == false) {
			if (Trace.traceLevel > 0) {
				String str = new StringBuffer("Shutting down DirXML driver: ").append(dn).toString();
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  " + str);
				}
			}

			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Shutting down the DriverShim");
			}

			// From here on invokeWorker rejects new requests with a retry error.
			synchronized (this.sdGate) {
				// Flag that this driver object instance is shutting down.
				this.shuttingDown = true;
			}

			if (this.driverShim != null) {
				if (Trace.traceLevel > 1) {
					XmlDocument inDoc = null;
					if (inDoc != null) {
						Trace.trace(inDoc);
					}
				}

				XmlDocument dstDoc = null;

				outDoc = this.driverShim.shutdown(dstDoc);

				if (Trace.traceLevel > 1) {
					if (Trace.traceLevel >= 1) {
						System.out.println("TRACE:  DriverShim.shutdown() returned:");
					}
					Trace.trace(outDoc);
				}

				if (outDoc != null) {
					try {
						this.registry.writeDriverState(outDoc.getDocument(), "output");
					} catch (Exception ex) {
						StatusLog.log(ex);
					}
				}

				// The subscriber is shut down before waiting up to 30 seconds for the publisher
				// thread.
				if (this.subscriber != null) {
					this.subscriber.shutdown();
					this.subscriber = null;
				}

				// Wait for the publisher thread to end.
				if (this.publisher != null) {
					if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
						System.out.println("TRACE:  Waiting for Publisher thread to terminate...");
					}
					if (this.publisher.waitForThreadEnd(30000) == false) {
						if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
							System.out.println("TRACE:  Publisher thread did NOT terminate (timed out)");
						}
					} else {
						if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
							System.out.println("TRACE:  Publisher thread terminated");
						}
					}

					this.publisher.shutdown();
					this.publisher = null;
				}

				this.driverShim = null;

				this.registry.setAppSchema(null);

				ThreadGroupVars.remove("subscriber");
				ThreadGroupVars.remove("publisher");
			}
		} else { // not on the worker thread: release the worker thread and registry
			if (this.workerThread != null) {
				try {
					if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
						System.out.println("TRACE:  Waiting for Subscriber worker thread to terminate...");
					}

					// The worker leaves run() after processing NOTIFY_SHUTDOWN. The join waits up
					// to 30 seconds, and any error here is ignored.
					this.workerThread.join(30000);
					this.driverGroup.destroy();
				} catch (Exception e) {
					// Ignore
				}

				if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
					System.out.println("TRACE:  Subscriber worker thread terminated");
				}
			}

			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Shutting down the Registry");
			}

			if (this.registry != null) {
				this.registry.shutdown();
			}

			this.registry = null;

			if (this.context != null) {
				this.context.free();
			}

			this.context = null;

			if (Trace.traceLevel > 0) {
				String str = new StringBuffer("Shutdown of DirXML driver complete: ").append(dn).toString();
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  " + str);
				}
			}

			ThreadGroupVars.removeAll(this.driverGroup);

			// Cleanup any ThreadGroupLocal resources and then null out the driverGroup
			ThreadGroup previous = ThreadGroupLocal.setThreadProxyGroup(this.driverGroup);
			ThreadGroupLocal.cleanup();
			ThreadGroupLocal.setThreadProxyGroup(previous);

			// With workerThread null, a later shutdown() call takes only this path.
			this.workerThread = null;
			this.driverGroup = null;
		}
	}

	protected void startShim()
		throws Exception
	{
		if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
			System.out.println("TRACE:  Initializing driver shim");
		}

		// Load the stored application schema.
		Element shimAppSchemaElem = this.registry.loadAppSchemaDef();

		try {
			// A schema the shim cannot deliver is logged as a warning, and startup goes on without
			// one.
			if (shimAppSchemaElem == null) {
				// Retrieve a schema from the shim because we do not have one
				try {
					shimAppSchemaElem = getShimSchema();
				} catch (Exception e) {
					// Do nothing
				}

				if (shimAppSchemaElem == null) {
					// Warn by way of the StatusLog that we were not able to
					// access the schema.
					StatusLog.log("warning", "Unable to retrieve application schema.");
				}
			}

			this.driverShim = loadShim();
			// handleDriverEvents compares event timestamps with this time to ignore events older
			// than the current shim.
			this.startTime = new Date();

			// Init up driver shim
			XmlDocument inDoc =
				new XmlDocument(
					registry.getInitParams(
						null,
						"driver-options",
						"driver-state"));

			if (Trace.traceLevel > 1) {
				Trace.trace(inDoc);
			}

			XmlDocument outDoc = this.driverShim.init(inDoc);

			if (Trace.traceLevel > 1) {
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  DriverShim.init() returned:");
				}
				Trace.trace(outDoc);
			}

			if (outDoc != null) {
				// The driver state is written before the status is checked, so it is saved even
				// when init reports an error.
				registry.writeDriverState(outDoc.getDocument(), "output");
			}

			if (outDoc != null) {
				// This may throw a VRDException if there is a status
				checkShimError(outDoc.getDocument(), true);
			}

			// Set driver initialization state
			setInitState(INIT_STATE_DRIVER_INIT);
		}
		catch (Exception e) {
			// Unload the native shim.
			if (this.driverShim != null &&
				this.driverShim instanceof NativeDriverShim) {
				((NativeDriverShim) this.driverShim).destroy();
				this.driverShim = null;
			}
			throw (e);
		}

		try {
			// The subscriber is built first because its input mapper is applied to the schema
			// below.
			this.subscriber = new Subscriber(
					this,
					this.registry,
					this.driverShim.getSubscriptionShim());

			// Map the application schema through the subscriber's input
			// mapper.
			Element schemaDefElem = shimAppSchemaElem;
			// The stored schema is passed through the subscriber's input mapper before it is set
			// on the registry.
			if (schemaDefElem != null && this.subscriber.inputMapper != null) {
				Document output =
					this.subscriber.inputMapper.applyRules(
						schemaDefElem.getOwnerDocument(),
						null,
						null,
						null,
						null);
				schemaDefElem =
					XdsUtil.getFirstElementByTagName(
						output,
						"schema-def");
			}

			if (schemaDefElem != null) {
				this.registry.setAppSchema(new AppSchema(schemaDefElem));
			}

			this.publisher = new Publisher(
					this,
					this.registry,
					this.driverShim.getPublicationShim());

			// Publish the subscriber and publisher to the thread group
			ThreadGroupVars.put("subscriber", this.subscriber);
			// Both are published to the thread group before the publisher starts.
			ThreadGroupVars.put("publisher", this.publisher);

			this.registry.setContext(true);

			// Start the publisher
			this.publisher.start();
		}
		catch (Exception e) {
			// Shut down the shim on failure
			this.driverShim.shutdown(null);

			// Unload the native shim.
			if (this.driverShim instanceof NativeDriverShim) {
				((NativeDriverShim) this.driverShim).destroy();
				this.driverShim = null;
			}

			throw (e);
		}
	}

	public void submitEvent(byte[] xmlEvent, boolean isLowToHigh)
		throws VRDException
	{
		// Remember the byte order.
		byteOrderLoHi = isLowToHigh;

		// When not on the worker thread, the event is handed to the worker and processed there by
		// this same method.
		if (invokeWorker(NOTIFY_SUBMITEVENT, xmlEvent, new Boolean(isLowToHigh)) == false) {
			DSEEventInfo pEventInfo = new DSEEventInfo(this.context, xmlEvent, isLowToHigh);

			// Events are only accepted between beginDoc and commit or abort.
			if (this.ndInput == null) {
				// Event occuring outside driver transactions
				throw (new VRDException("Event submitted outside the context of a transaction\n" + pEventInfo.toString()));
			}

			// For sensitive attributes, an untrusted driver drops the event and logs a warning. A
			// trusted driver gets the value encrypted with outKey before it is added.
			if (Driver.isSensitiveData(pEventInfo.strAttrName) == true) {
				if (this.isTrustedDriver == false) {
					StatusLog.log("warning", "Sensitive data '" + pEventInfo.strAttrName + "' blocked");
					return;
				}

				// Encrypt the sensitive value with the out key.
				pEventInfo.attrVal.encrypt(this.outKey);
			}

			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  submitEvent requested");
			}
			if (Trace.traceLevel > 0) {
				String str = new StringBuffer("event for attr: ").append(pEventInfo.strAttrName).toString();
				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  " + str);
				}
			}

			pEventInfo.toXML(this.ndInput);

			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  created a DOM node for event");
			}
		}
	}

	void unregisterDriverEventHandler(long entryID, String attrName, int eventCode, DriverEventHandler handler)
	{
		synchronized (this.driverEventGate) {
			if (this.driverEventList != null) {
				DriverEventRegistrationEntry entry =
					new DriverEventRegistrationEntry(entryID, attrName, eventCode, handler);
				this.driverEventList.remove(entry);
			}
		}
	}

	void unregisterDriverEventHandlers(int eventCode, DriverEventHandler handler)
	{
		synchronized (this.driverEventGate) {
			if (this.driverEventList != null) {
				Iterator iterator = this.driverEventList.iterator();

				while (iterator.hasNext() == true) {
					DriverEventRegistrationEntry entry =
						(DriverEventRegistrationEntry) iterator.next();
					if ((eventCode == entry.eventCode) &&
						(handler == entry.handler)) {
						// The iterator's remove is used so the list can be changed while it is
						// being walked.
						iterator.remove();
					}
				}
			}
		}
	}

	void unregisterDriverEventHandlers(DriverEventHandler handler)
	{
		synchronized (this.driverEventGate) {
			if (this.driverEventList != null) {
				Iterator iterator = this.driverEventList.iterator();

				while (iterator.hasNext() == true) {
					DriverEventRegistrationEntry entry =
						(DriverEventRegistrationEntry) iterator.next();
					if (handler == entry.handler) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 ** Causes the process to wait for the driver to complete its initialization
	 ** before allowing it to continue.  This is called before shutting the
	 ** driver down.
	 **/
	void waitForDriverUp()
	{
		try {
			int status;
			int iteration = 0;
			// The wait ends when the driver never started (DOWN), is fully UP, has ABORTed, or
			// after 600 steps of 100 ms (60 s).
			while (
				((status = getInitState()) != INIT_STATE_DOWN) &&
				((status & INIT_STATE_UP) != INIT_STATE_UP) &&
				((status & INIT_STATE_ABORT) == 0) &&
				(iteration < MAX_WAIT_ITERATIONS)) {
				if ((iteration++ % WAIT_TRACE_COUNT) == 0) {
					if (Trace.traceLevel >= 1) {
						System.out.println("TRACE:  Waiting for driver to fully initialize before shutting down...");
					}
				}

				Thread.sleep(WAIT_SLEEP_TIME); // Sleep before checking again.
			}

			// Hitting the iteration limit is logged as a timeout. Shutdown proceeds either way.
			if (iteration < MAX_WAIT_ITERATIONS) {
				return; // This is the normal case.
			}

			StatusLog.log("error", "Timed out waiting for driver initialization. Shutting down anyway.");
			return;
		} catch (InterruptedException ex) {
			;
		}
	}

	/**
	 ** Stores the driver's ID information with the engine.
	 **
	 ** @param driverID identifies the driver
	 ** @param driverDN identity's DN
	 ** @param driverState an integer representing the state of the driver
	 **/
	private native void writeDriverId(long driverID, String driverDN, int driverState);

	/**
	 ** Stores this driver's ID information with the engine.
	 **/
	protected void writeDriverId(String driverDN, int driverState)
	{
		writeDriverId(this.registry.getDriverID(), driverDN, driverState);
	}

	protected static class DriverEventRegistrationEntry
	{
		long entryID;
		String attrName;
		int eventCode;
		DriverEventHandler handler;

		DriverEventRegistrationEntry(long entryID, String attrName, int eventCode, DriverEventHandler handler)
		{
			this.entryID = entryID;
			this.attrName = attrName;
			this.eventCode = eventCode;
			this.handler = handler;
		}

		public boolean equals(Object object)
		{
			// Equality uses the entry ID, the event code, the attribute name ignoring case, and
			// the identity of the handler.
			if ((object instanceof DriverEventRegistrationEntry) &&
				(this.entryID == ((DriverEventRegistrationEntry) object).entryID) &&
				(this.eventCode == ((DriverEventRegistrationEntry) object).eventCode) &&
				(this.attrName.equalsIgnoreCase(((DriverEventRegistrationEntry) object).attrName)) &&
				(this.handler == ((DriverEventRegistrationEntry) object).handler)) {
				return (true);
			}

			return (false);
		}

		/**
		 ** Instance method used for comparing the unique entry for the input
		 ** data.
		 **
		 ** @param entryID the entry ID of the entry that the event was
		 **                 received for
		 ** @param attrName the string name of the attribute that the event was
		 **               received for
		 **
		 ** @return true if the entryID and attribute names matched this entry
		 **         structure
		 **/
		boolean matchEvent(long entryID, String attrName)
		{
			// Attribute names are compared ignoring case, the same as in equals.
			if ((this.entryID == entryID) &&
				(this.attrName.equalsIgnoreCase(attrName))) {
				return (true); // Yes, this is one of ours.
			}

			return (false);
		}
	}
}
