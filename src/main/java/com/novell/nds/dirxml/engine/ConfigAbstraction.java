package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.io.NDSStreamAttributeInputStream;
import com.novell.nds.dirxml.io.NDSStreamAttributeOutputStream;
import com.novell.xml.dom.DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.StringTokenizer;

import novell.jclient.JCCEstringValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCContext;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEntryData;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCEntryIterator;
import novell.jclient.JCException;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCReferral;
import novell.jclient.JCSearchExp;
import novell.jclient.JCSearchFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 ** The driver's "registry": reads the configuration and stored state of one
 ** driver from the directory (its driver set, the driver object and its
 ** subscriber and publisher objects) and hands out directory contexts.
 **
 ** Every context returned by getContext() is the caller's own copy.
 **/
public class ConfigAbstraction
{
	/**
	 ** Root element of the XML document kept in DirXML-DriverStorage; its
	 ** children are the stored driver-state, subscriber-state and
	 ** publisher-state elements.
	 **/
	static final String TAG_DRIVER_STORAGE = "driver-storage";

	private static final String[] STATE_TAGS = {
		XdsTags.TAG_DRIVER_STATE, XdsTags.TAG_SUBSCRIBER_STATE, XdsTags.TAG_PUBLISHER_STATE };

	/** Key material saved and restored around a driver-authenticated context. */
	private static final String[] KEY_ATTRS = { "Public Key", "Private Key" };

	/** DirXML-StatusLog values kept when the driver sets no DirXML-LogLimit. */
	private static final int DEFAULT_LOG_LIMIT = 50;

	/** Name of the file the engine trace currently goes to (null: none). */
	private static String traceFileName;
	private static boolean traceTee;

	private String treeName;
	private String driverDN;
	private long driverID;
	private String driverSetDN;
	private long driverSetID;
	private Entry subscriber;
	private Entry publisher;

	/** Base context: local server, full slash DNs, positioned on the driver. */
	private JCContext context;

	private AppSchema appSchema;
	private DriverFilter subscriberFilter;
	private DriverFilter publisherFilter;
	private int logLevel = ErrorLog.LOG_ERRORS;
	private int logLimit = DEFAULT_LOG_LIMIT;

	/**
	 ** Opens the registry's context on the local directory and resolves the
	 ** driver, its driver set and its subscriber and publisher objects, then
	 ** applies the driver set's trace settings.
	 **
	 ** @param treeName tree holding the driver
	 ** @param driverDN full slash DN of the driver object (\TREE\...\driver)
	 ** @exception VRDException when the driver cannot be read
	 **/
	public ConfigAbstraction(String treeName, String driverDN)
		throws VRDException
	{
		this.treeName = treeName;
		this.driverDN = driverDN;

		try {
			this.context = openContext();
			this.context.nameToID(1, driverDN);
			this.driverID = this.context.getEntryID();

			// The parent of the driver is its driver set.
			JCEntryInfo info = JClient.getEntryInfo(this.context, 0x8100);
			this.driverSetID = info.getParentID();
			this.driverSetDN = this.context.standardizeDN(info.getParentDN(), null);

			// The channel objects are children of the driver, told apart by base class.
			JCEntryIterator iterator = this.context.createIterator(
				new JCSearchFilter(1, 6L, 1L, -1L, 10246L, 0L,
					new JCReadFilter(false, null, new String[] { NdsConstants.OBJECT_CLASS }),
					new JCSearchExp(new JCClassnameValue(NdsConstants.OBJECT_CLASS, 17, 0L,
						new JCTimestamp(), "*"))));
			try {
				for (JCEntryData data = iterator.current(); data != null; data = iterator.next(0)) {
					String className = data.entryInfo.getBaseClass();
					Entry entry = new Entry(
						this.context.standardizeDN(data.entryInfo.getEntryDN(), null),
						data.entryInfo.getEntryID());
					if (className.equalsIgnoreCase(VRSchema.SUBSCRIBER)) {
						this.subscriber = entry;
					} else if (className.equalsIgnoreCase(VRSchema.PUBLISHER)) {
						this.publisher = entry;
					}
				}
			} finally {
				iterator.close();
			}
		} catch (JCException e) {
			shutdown();
			throw new VRDException(e);
		} catch (JCEntryInfoEmptyFieldException e) {
			shutdown();
			throw new VRDException(e);
		}

		if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
			System.out.println("TRACE:  Registry opened for " + driverDN + " (driver set " +
				this.driverSetDN + ")");
		}

		initializeTrace();
		setDriverLogInfo();
	}

	// === Identity ================================================================================

	public String getTreeName()
	{
		return (this.treeName);
	}

	public String getDriverDN()
	{
		return (this.driverDN);
	}

	public long getDriverID()
	{
		return (this.driverID);
	}

	/**
	 ** @return a new Entry with the driver's DN and entry ID
	 **/
	public Entry getDriver()
	{
		return (new Entry(this.driverDN, this.driverID));
	}

	public String getDriverSetDN()
	{
		return (this.driverSetDN);
	}

	public long getDriverSetID()
	{
		return (this.driverSetID);
	}

	/**
	 ** @return the subscriber object (DN and ID), or null if the driver has none
	 **/
	public Entry getSubscriber()
	{
		return (copy(this.subscriber));
	}

	/**
	 ** @return the publisher object (DN and ID), or null if the driver has none
	 **/
	public Entry getPublisher()
	{
		return (copy(this.publisher));
	}

	/**
	 ** @return the subscriber object's DN, "" if there is none
	 **/
	public String getSubscriberDN()
	{
		return (this.subscriber == null ? "" : this.subscriber.getDN());
	}

	/**
	 ** @return the publisher object's DN, "" if there is none
	 **/
	public String getPublisherDN()
	{
		return (this.publisher == null ? "" : this.publisher.getDN());
	}

	// === Contexts ================================================================================

	/**
	 ** @return a copy of the registry's context, positioned on the driver;
	 **         the caller owns (and frees or re-bases) it
	 **/
	public synchronized JCContext getContext()
		throws VRDException
	{
		try {
			return (this.context.duplicate());
		} catch (JCException e) {
			throw new VRDException(e);
		}
	}

	/**
	 ** Re-opens the registry's context: with true on the server that holds the
	 ** driver object (resolved and authenticated there), with false on the
	 ** local server. Contexts handed out before keep their connection.
	 **/
	public synchronized void setContext(boolean onDriverServer)
		throws VRDException
	{
		JCContext ctx = null;
		try {
			ctx = openContext();
			if (onDriverServer) {
				ctx.resolve(2, this.driverDN);
				ctx.authenticate();
			}
			ctx.nameToID(1, this.driverDN);
		} catch (JCException e) {
			if (ctx != null) {
				ctx.free();
			}
			throw new VRDException(e);
		}

		this.context.free();
		this.context = ctx;
	}

	/**
	 ** Notes the thread that now serves the driver (publisher thread when
	 ** publisherThread is true, the subscriber's worker thread otherwise).
	 **/
	public void setDriverThreadID(long driverID, boolean publisherThread)
		throws VRDException
	{
		if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
			System.out.println("TRACE:  Driver " + driverID + " served by " +
				(publisherThread ? "publisher" : "subscriber") + " thread " +
				Thread.currentThread().getName());
		}
	}

	/**
	 ** Returns a new context logged in as the driver object. The driver gets a
	 ** fresh key pair (and random password) for the login: callers save the
	 ** old one with getKeyPair and put it back with setKeyPair. The caller
	 ** frees the context.
	 **/
	public JCContext getDriverAuthenticatedContext()
		throws JCException
	{
		JCContext ctx = openContext();
		try {
			String password = Long.toHexString(new SecureRandom().nextLong());
			ctx.nameToID(1, this.driverDN);
			ctx.generateKeyPair(password);
			ctx.resolve(2, this.driverDN);
			ctx.login(password);
			return (ctx);
		} catch (JCException e) {
			ctx.free();
			throw e;
		}
	}

	/**
	 ** @return {Public Key, Private Key} of the entry ctx is positioned on;
	 **         an absent key is null
	 **/
	public static byte[][] getKeyPair(JCContext ctx)
		throws JCException
	{
		byte[][] pair = new byte[KEY_ATTRS.length][];
		JCValue[] values = readValues(ctx, KEY_ATTRS);

		for (int i = 0; values != null && i < values.length; i++) {
			for (int j = 0; j < KEY_ATTRS.length; j++) {
				if (KEY_ATTRS[j].equalsIgnoreCase(values[i].attributeName) &&
					values[i] instanceof JCOctetstringValue) {
					pair[j] = ((JCOctetstringValue) values[i]).getOctets();
				}
			}
		}

		return (pair);
	}

	/**
	 ** Writes back a pair read by getKeyPair to the entry ctx is positioned on
	 ** (a null key is removed).
	 **/
	public static void setKeyPair(JCContext ctx, byte[][] pair)
		throws JCException
	{
		JCValue[] values = new JCValue[KEY_ATTRS.length];

		for (int i = 0; i < KEY_ATTRS.length; i++) {
			values[i] = new JCOctetstringValue(KEY_ATTRS[i],
				(pair[i] == null) ? NdsConstants.DSV_CLEAR_ATTRIBUTE : NdsConstants.DSV_OVERWRITE_VALUE, 0L,
				new JCTimestamp(), pair[i]);
		}

		JClient.modifyEntry(ctx, values);
	}

	// === Shim configuration ======================================================================

	/**
	 ** @return the Java shim class named by DirXML-JavaModule, null if none
	 **/
	public String getJavaDriverName()
		throws VRDException
	{
		return (readString(this.driverID, VRSchema.JAVA_MODULE));
	}

	/**
	 ** @return the native shim library named by DirXML-NativeModule, null if none
	 **/
	public String getCDriverName()
		throws VRDException
	{
		return (readString(this.driverID, VRSchema.NATIVE_MODULE));
	}

	/**
	 ** Builds the init-params document handed to a shim:
	 ** &lt;nds&gt;&lt;input&gt;&lt;init-params src-dn=driver&gt; with the
	 ** authentication-info, the channel filter (if given), the options section
	 ** optionsTag of DirXML-ShimConfigInfo and the state stateTag stored in
	 ** DirXML-DriverStorage. An empty tag leaves that part out.
	 **/
	public Document getInitParams(DriverFilter filter, String optionsTag, String stateTag)
		throws VRDException
	{
		Element input = NdsDtd.createDoc(XdsTags.TAG_INPUT);
		Document doc = input.getOwnerDocument();
		Element params = doc.createElement("init-params");
		params.setAttribute(XdsTags.ATTR_SRC_DN, this.driverDN);
		input.appendChild(params);

		Element auth = doc.createElement("authentication-info");
		params.appendChild(auth);
		appendText(auth, "server", readString(this.driverID, VRSchema.SHIM_AUTH_SERVER));
		appendText(auth, "user", readString(this.driverID, VRSchema.SHIM_AUTH_ID));
		appendText(auth, XdsTags.TAG_PASSWORD,
			readString(this.driverID, VRSchema.SHIM_AUTH_PASSWORD));

		if (filter != null) {
			filter.toXML(params);
		}

		if (optionsTag != null && optionsTag.length() != 0) {
			importSection(params, readXml(this.driverID, VRSchema.SHIM_CONFIG_INFO), optionsTag);
		}

		if (stateTag != null && stateTag.length() != 0) {
			importSection(params, readXml(this.driverID, VRSchema.DRIVER_STORAGE), stateTag);
		}

		return (doc);
	}

	/**
	 ** Stores the driver-state, subscriber-state and publisher-state elements
	 ** found inside the container element (input or output) of a shim
	 ** document in DirXML-DriverStorage, replacing the stored ones of the same
	 ** name, so the next getInitParams hands them back.
	 **/
	public synchronized void writeDriverState(Document doc, String container)
		throws VRDException
	{
		Element root = (doc == null) ? null : XdsUtil.getFirstElementByTagName(doc, container);
		if (root == null) {
			return;
		}

		Element[] states = new Element[STATE_TAGS.length];
		boolean found = false;
		for (int i = 0; i < STATE_TAGS.length; i++) {
			states[i] = XdsUtil.getFirstElementByTagName(root, STATE_TAGS[i]);
			found |= (states[i] != null);
		}

		if (!found) {
			return;
		}

		Document storage = readXml(this.driverID, VRSchema.DRIVER_STORAGE);
		if (storage == null) {
			storage = DocumentFactory.newDocument();
			storage.appendChild(storage.createElement(TAG_DRIVER_STORAGE));
		}

		Element top = storage.getDocumentElement();
		for (int i = 0; i < STATE_TAGS.length; i++) {
			if (states[i] != null) {
				Node copy = storage.importNode(states[i], true);
				Element old = XdsUtil.getFirstChildElementByTagName(top, STATE_TAGS[i]);
				if (old != null) {
					top.replaceChild(copy, old);
				} else {
					top.appendChild(copy);
				}
			}
		}

		if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
			System.out.println("TRACE:  Storing driver state");
		}

		JCContext ctx = null;
		try {
			ctx = at(this.driverID);
			OutputStream out = new NDSStreamAttributeOutputStream(ctx, VRSchema.DRIVER_STORAGE);
			new XmlDocument(storage).writeDocument(out, "UTF-8");
			out.close();
		} catch (IOException e) {
			throw new VRDException(e);
		} catch (JCException e) {
			throw new VRDException(e);
		} finally {
			free(ctx);
		}
	}

	/**
	 ** Reads the rule or stylesheet that the DN-valued attribute attrName of
	 ** parent points to. nextId[0] gets the rule object's entry ID (it is left
	 ** alone when parent has no such attribute).
	 **
	 ** @return the rule's XmlData parsed (base URI vnd.nds.stream://...), or
	 **         null if there is no rule
	 **/
	public Document getRule(Entry parent, String attrName, long[] nextId)
		throws VRDException
	{
		JCContext ctx = null;
		try {
			ctx = getContext();
			parent.goTo(ctx);
			JCValue[] values = readValues(ctx, new String[] { attrName });
			if (values == null || !(values[0] instanceof JCDistnameValue)) {
				return (null);
			}

			String ruleDN = ((JCDistnameValue) values[0]).getDistname();
			ctx.nameToID(1, ruleDN);
			nextId[0] = ctx.getEntryID();

			byte[] data = readStream(ctx, VRSchema.XML_DATA);
			if (data == null) {
				return (null);
			}

			if (Trace.traceLevel > 0 && Trace.traceLevel >= 1) {
				System.out.println("TRACE:  Reading rule " + ruleDN);
			}

			XmlDocument xml = new XmlDocument();
			try {
				xml.readDocument(new ByteArrayInputStream(data), streamURL(ruleDN));
			} catch (MalformedURLException e) {
				xml.readDocument(new ByteArrayInputStream(data));
			}

			return (parsed(xml, ruleDN));
		} catch (JCException e) {
			throw new VRDException(e);
		} finally {
			free(ctx);
		}
	}

	// === Application schema ======================================================================

	/**
	 ** @return the schema-def element stored in the driver's
	 **         DirXML-ApplicationSchema, null if none is stored
	 **/
	public Element loadAppSchemaDef()
		throws VRDException
	{
		Document doc = readXml(this.driverID, VRSchema.APPLICATION_SCHEMA);
		return ((doc == null) ? null : XdsUtil.getFirstElementByTagName(doc, "schema-def"));
	}

	public AppSchema getAppSchema()
	{
		return (this.appSchema);
	}

	public void setAppSchema(AppSchema appSchema)
	{
		this.appSchema = appSchema;
	}

	// === Filters =================================================================================

	/**
	 ** @return the subscriber channel's filter (DirXML-DriverFilter of the
	 **         subscriber object), read once and then cached
	 **/
	public synchronized DriverFilter getSubscriberFilter()
		throws VRDException
	{
		if (this.subscriberFilter == null) {
			reloadSubscriberFilter();
		}
		return (this.subscriberFilter);
	}

	/**
	 ** @return the publisher channel's filter (DirXML-DriverFilter of the
	 **         publisher object), read once and then cached
	 **/
	public synchronized DriverFilter getPublisherFilter()
		throws VRDException
	{
		if (this.publisherFilter == null) {
			reloadPublisherFilter();
		}
		return (this.publisherFilter);
	}

	public synchronized void reloadSubscriberFilter()
		throws VRDException
	{
		this.subscriberFilter = new DriverFilter(this.context, getSubscriber());
	}

	public synchronized void reloadPublisherFilter()
		throws VRDException
	{
		this.publisherFilter = new DriverFilter(this.context, getPublisher());
	}

	// === Trace and log settings ==================================================================

	/**
	 ** Applies the driver set's DirXML-DriverTraceLevel (engine trace level,
	 ** 0 if absent) and DirXML-JavaTraceFile (file that receives raw trace
	 ** data, appended to; none if absent).
	 **/
	public void initializeTrace()
		throws VRDException
	{
		Trace.setTraceLevel(readInt(this.driverSetID, VRSchema.DRIVER_TRACE_LEVEL, 0));
		setTraceFile(readString(this.driverSetID, VRSchema.JAVA_TRACE_FILE));
	}

	private static synchronized void setTraceFile(String name)
		throws VRDException
	{
		if ((name == null) ? (traceFileName == null) : name.equals(traceFileName)) {
			return;
		}

		OutputStream old = Trace.traceFile;
		try {
			Trace.setTraceFile((name == null) ? null : new FileOutputStream(name, true));
			traceFileName = name;
			if (name != null && !traceTee) {
				// From the first trace file on, what goes to standard output also goes to
				// Trace.traceToFile, which writes it to the file that is set at the time.
				final PrintStream out = System.out;
				System.setOut(new PrintStream(new OutputStream() {
					public void write(int b) {
						write(new byte[] { (byte) b }, 0, 1);
					}

					public void write(byte[] b, int off, int len) {
						out.write(b, off, len);
						Trace.traceToFile(Arrays.copyOfRange(b, off, off + len));
					}

					public void flush() {
						out.flush();
					}
				}, true));
				traceTee = true;
			}
			if (old != null) {
				old.close();
			}
		} catch (IOException e) {
			throw new VRDException(e);
		}
	}

	/**
	 ** (Re)reads the driver's log level (its DirXML-DriverTraceLevel, one of
	 ** ErrorLog.LOG_ERRORS..LOG_ALL_MESSAGES) and DirXML-LogLimit.
	 **/
	public void setDriverLogInfo()
		throws VRDException
	{
		this.logLevel = readInt(this.driverID, VRSchema.DRIVER_TRACE_LEVEL, ErrorLog.LOG_ERRORS);
		this.logLimit = readInt(this.driverID, VRSchema.DRIVER_LOG_LIMIT, DEFAULT_LOG_LIMIT);
	}

	/**
	 ** @param key null for the log level, "LogLimit" for the most
	 **        DirXML-StatusLog values to keep
	 **/
	public int getDriverLogInfo(String key)
	{
		return ((key == null) ? this.logLevel : this.logLimit);
	}

	/**
	 ** Frees the registry's context and drops what it cached.
	 **/
	public synchronized void shutdown()
	{
		if (this.context != null) {
			this.context.free();
		}
		this.context = null;
		this.subscriberFilter = null;
		this.publisherFilter = null;
		this.appSchema = null;
	}

	// === Helpers =================================================================================

	private static JCContext openContext()
		throws JCException
	{
		JCContext ctx = new JCContext();
		ctx.connect(0L, (JCReferral) null);
		ctx.setBaseDN(null, NdsConstants.DCLIENT_DEFAULT_DELIM);
		return (ctx);
	}

	private static Entry copy(Entry entry)
	{
		return ((entry == null) ? null : new Entry(entry.getDN(), entry.getEntryID()));
	}

	private static void free(JCContext ctx)
	{
		if (ctx != null) {
			ctx.free();
		}
	}

	/** A copy of the registry's context positioned on entry id. */
	private JCContext at(long id)
		throws JCException, VRDException
	{
		JCContext ctx = getContext();
		try {
			ctx.setEntryID(id);
		} catch (JCException e) {
			ctx.free();
			throw e;
		}
		return (ctx);
	}

	/** Values of attrs on ctx's entry, null if none of them is present. */
	private static JCValue[] readValues(JCContext ctx, String[] attrs)
		throws JCException
	{
		try {
			JCValue[] values = JClient.readEntry(ctx, 1L, new JCReadFilter(false, null, attrs));
			return ((values == null || values.length == 0) ? null : values);
		} catch (JCException e) {
			if (e.getErrorCode() == -602 || e.getErrorCode() == -603) {
				return (null);
			}
			throw e;
		}
	}

	/** Content of stream attribute attr on ctx's entry, null if absent. */
	private static byte[] readStream(JCContext ctx, String attr)
		throws JCException
	{
		long size;
		try {
			size = NDSStreamAttributeInputStream.openStream(ctx, attr, 1);
		} catch (JCException e) {
			if (e.getErrorCode() == -602 || e.getErrorCode() == -603) {
				return (null);
			}
			throw e;
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size);
			byte[] buf = new byte[4096];
			long n;
			while ((n = JClient.readStream(ctx, bytes.size(), buf.length, buf)) > 0) {
				bytes.write(buf, 0, (int) n);
			}
			return (bytes.size() == 0 ? null : bytes.toByteArray());
		} finally {
			JClient.closeStream(ctx);
		}
	}

	/** First value of attr on entry id as a string, null if absent. */
	private String readString(long id, String attr)
		throws VRDException
	{
		JCValue[] values = read(id, attr);
		if (values == null) {
			return (null);
		}

		JCValue v = values[0];
		if (v instanceof JCCIstringValue) {
			return (((JCCIstringValue) v).getString());
		} else if (v instanceof JCCEstringValue) {
			return (((JCCEstringValue) v).getString());
		}
		return (null);
	}

	/** First value of integer attribute attr on entry id, dflt if absent. */
	private int readInt(long id, String attr, int dflt)
		throws VRDException
	{
		JCValue[] values = read(id, attr);
		if (values != null && values[0] instanceof JCIntegerValue) {
			return ((int) ((JCIntegerValue) values[0]).getInteger());
		}
		return (dflt);
	}

	private JCValue[] read(long id, String attr)
		throws VRDException
	{
		JCContext ctx = null;
		try {
			ctx = at(id);
			return (readValues(ctx, new String[] { attr }));
		} catch (JCException e) {
			throw new VRDException(e);
		} finally {
			free(ctx);
		}
	}

	/** The XML document held in stream attribute attr of entry id, null if absent. */
	private Document readXml(long id, String attr)
		throws VRDException
	{
		JCContext ctx = null;
		byte[] data;
		try {
			ctx = at(id);
			data = readStream(ctx, attr);
		} catch (JCException e) {
			throw new VRDException(e);
		} finally {
			free(ctx);
		}

		return ((data == null) ? null : parsed(new XmlDocument(data), attr));
	}

	private static Document parsed(XmlDocument xml, String what)
		throws VRDException
	{
		Document doc = xml.getDocument();
		if (doc == null) {
			throw new VRDException("Unable to parse " + what + ": " + xml.getParserErrorMsgs());
		}
		return (doc);
	}

	/** Appends a copy of source's first element named tag to parent (nothing if absent). */
	private static void importSection(Element parent, Document source, String tag)
	{
		Element section = (source == null) ? null : XdsUtil.getFirstElementByTagName(source, tag);
		if (section != null) {
			parent.appendChild(parent.getOwnerDocument().importNode(section, true));
		}
	}

	private static void appendText(Element parent, String tag, String text)
	{
		if (text != null) {
			Document doc = parent.getOwnerDocument();
			Element e = doc.createElement(tag);
			e.appendChild(doc.createTextNode(text));
			parent.appendChild(e);
		}
	}

	/**
	 ** vnd.nds.stream URL of an entry's XmlData: \TREE\O\X becomes
	 ** vnd.nds.stream://TREE/O/X, so relative xsl:include and document()
	 ** references resolve to sibling objects.
	 **/
	static String streamURL(String dn)
	{
		StringBuffer url = new StringBuffer("vnd.nds.stream:/");
		StringTokenizer t = new StringTokenizer(dn, String.valueOf(NdsConstants.DEFAULT_DELIM_CHAR));
		while (t.hasMoreTokens()) {
			url.append('/').append(URLEncoder.encode(t.nextToken(), StandardCharsets.UTF_8));
		}
		return (url.toString());
	}
}
