package com.novell.nds.dirxml.engine;

import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.DocumentFactory;
import com.sun.java.util.collections.Arrays;
import com.sun.java.util.collections.Comparator;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import novell.jclient.JCCIlistValue;
import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimeValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

//=========================================================================
/**
* Internal ErrorLog class.
* <p>
* This ErrorLog class is utilized internally by the Nds Engine to log status.
* <p>
*/
public abstract class
ErrorLog
{
	public static final int LOG_ERRORS = 0;
	public static final int LOG_WARNINGS = 1;
	public static final int LOG_TIME_ONLY = 2;
	public static final int LOG_TURNED_OFF = 3;
	public static final int LOG_ALL_MESSAGES = 4;

	public static class JCTimeStampComparator implements Comparator{
		/**
		 * Equal only to this same instance.
		 */
		public boolean equals(Object obj){
			if(obj != this)
				return false;

			return true;
		}
		public int compare(Object obj1, Object obj2){
			JCValue Value1 = (JCValue)obj1;
			JCValue Value2 = (JCValue)obj2;

			JCTimestamp TimeStamp1 = Value1.timestamp;
			JCTimestamp TimeStamp2 = Value2.timestamp;

			return compareTimeStamps(TimeStamp1, TimeStamp2);
		}
	}


/**
 * Adds nothing when the thread group holds no registry.
 */
public static void
addHostServerElement(Element element)
	{
		ConfigAbstraction Registry;
		Document Doc;
		Element HostElement;
		Node TextNode;
		String HostServerName;
		PrintStream out = System.out;
		StringBuffer line = new StringBuffer();

		Registry = (ConfigAbstraction) ThreadGroupVars.get("registry");
		Doc = element.getOwnerDocument();

		if(Registry == null){
			return;
		}

		try {
			JCContext context = Registry.getContext();
			HostServerName =  context.getServerName();
			HostServerName = context.standardizeDN(HostServerName,null);

		} catch (Throwable t) {
			line.append("\nUnable to get host server name - ");
			line.append(t.toString());
			out.println(line.toString());

			return;
		}

		// The search covers the whole owner document, not just element, so a server element
		// anywhere in it stops a second one being added.
		HostElement = XdsUtil.getFirstElementByTagName(Doc, "server");

		if (HostElement == null)
		{
			HostElement = Doc.createElement("server");
			element.appendChild(HostElement);
			TextNode = Doc.createTextNode(HostServerName);
			HostElement.appendChild(TextNode);
		}
	}

  public static void
  addLogDataElements(Element element)
    {
    Document Doc;
    Element AppElement;
    Element ComponentElement;
    Node TextNode;
    String ApplicationInstanceName;
    String DriverDN;
    Element ModuleElement;
	Element ObjectElement;
	String CurrentObject;
	String Channel;

    Doc = element.getOwnerDocument();

    AppElement = XdsUtil.getFirstElementByTagName(Doc, "application");

    if (AppElement == null)
      {
      AppElement = Doc.createElement("application");
      element.appendChild(AppElement);
      ApplicationInstanceName = "DirXML";

      TextNode = Doc.createTextNode(ApplicationInstanceName);
      AppElement.appendChild(TextNode);
      }

    ModuleElement = XdsUtil.getFirstElementByTagName(Doc, "module");

    if (ModuleElement == null)
      {
    		DriverDN = (String) ThreadGroupVars.get("vrDriverDN");
    		char[] DNSeparatorChars = NdsConstants.DCLIENT_DEFAULT_DELIM.toCharArray();

    		// With no driver DN in the thread group, no module element is added.
    		if (DriverDN != null)
    		{
				/* The module name is the driver's RDN */
				XdsDN DriverXdsDN = new XdsDN(DriverDN, DNSeparatorChars);
				String DriverShortName = DriverXdsDN.getRDN(DNSeparatorChars, 1);

				ModuleElement = Doc.createElement("module");
				element.appendChild(ModuleElement);
				TextNode = Doc.createTextNode(DriverShortName);
				ModuleElement.appendChild(TextNode);
    		}
      }

    ObjectElement = XdsUtil.getFirstElementByTagName(Doc, "object-dn");

    if(ObjectElement == null){
    	CurrentObject = (String)ThreadVars.get("currentObject");

    	if( (CurrentObject == null)||(CurrentObject.length() == 0) ){
    		CurrentObject = new String("No Object Provided");
    	}

		ObjectElement = Doc.createElement("object-dn");
	    element.appendChild(ObjectElement);
		TextNode = Doc.createTextNode(CurrentObject);
		ObjectElement.appendChild(TextNode);
    }

    ComponentElement = XdsUtil.getFirstElementByTagName(Doc, "component");

    if(ComponentElement == null){

    	Channel = (String)ThreadVars.get("channel");
    	ComponentElement = Doc.createElement("component");
	    element.appendChild(ComponentElement);
	    TextNode = Doc.createTextNode(Channel);
	    ComponentElement.appendChild(TextNode);
    }

  }

	public static int
	compareTimeStamps(JCTimestamp TimeStamp1, JCTimestamp TimeStamp2)
	{
		int Retval;

		Retval = 0;

		// Orders by seconds first, then by the event counter within the same second.
		if (!TimeStamp1.seconds.equals(TimeStamp2.seconds))
		{
			if (TimeStamp1.seconds.after(TimeStamp2.seconds))
			{
				Retval = 1;
			}
			else
			{
				Retval = -1;
			}
		}
		else
		{
			if (TimeStamp1.event > TimeStamp2.event)
			{
				Retval = 1;
			}
			else
			{
				Retval = -1;
			}
		}

		return Retval;
	}


  /**
  * Converts the specified element to a byte array.
  * <p>
  * Converts the specified element to a byte array.
  * <p>
  *
  * @param element The element to convert.
  */
  public static byte[]
  getBinaryData(Element element)
    {
    DocumentFragment fragment = element.getOwnerDocument().createDocumentFragment();

    XdsUtil.graftSubtree(fragment, element);

    StringWriter str_writer = new StringWriter();
    DOMWriter dom_writer =  new Trace_DOMWriter(fragment, str_writer);

    dom_writer.setIndent(true);
    dom_writer.setWriteDeclaration(false);

    try
      {
      dom_writer.write();
      }
    catch (IOException e)
      {
      /* ignored */
      }

    str_writer.flush();

    // Encoded with the platform default charset.
    return str_writer.toString().getBytes();
    }


  /**
  * Outputs a detailed status message to the log.
  * <p>
  * Outputs a detailed status message to the log.  This method constructs a
  * complete DirXML-Structured Error Document from a text description.
  * <p>
  *
  * @param status_level The status level, such as "warning", "error", "retry" or "success"
  * @param description A text string describing the status message.
  */
  public static void
  logDetail(String status_level, String description)
    {
    Document doc;
    Element status_elem;
    Node text_node;
	ConfigAbstraction Registry;
	int DriverLogLevel;


	Registry = (ConfigAbstraction) ThreadGroupVars.get("registry");
	if(Registry == null){
		return;
	}

	DriverLogLevel = Registry.getDriverLogInfo(null);
	// TURNED_OFF and TIME_ONLY drop every detail message. LOG_ERRORS also drops warnings, and
	// success or retry pass only at LOG_ALL_MESSAGES. status_level must not be null.
	if( ( (DriverLogLevel == LOG_TURNED_OFF) ||
	      (DriverLogLevel == LOG_TIME_ONLY) ) ||
	    ( (status_level.equals("warning")) && (DriverLogLevel == LOG_ERRORS) ) ||
	    ( ( (status_level.equals("success")) ||
	        (status_level.equals("retry")) )  && (DriverLogLevel != LOG_ALL_MESSAGES) ) ){
	    return;
	}

    doc = DocumentFactory.newDocument();

    status_elem = doc.createElement("status");
    doc.appendChild(status_elem);
    status_elem.setAttribute("level", status_level);

    // Children are appended in order application, module, object-dn, component, server, then
    // description.
    addLogDataElements(status_elem);
	addHostServerElement(status_elem);

	{
	    Element desc_elem;
	
	    desc_elem = doc.createElement("description");
	    status_elem.appendChild(desc_elem);

	    text_node = doc.createTextNode(description);
	    desc_elem.appendChild(text_node);

	}

    // Always sent as LOG_ERRORS, whatever status_level is.
    logStatusData(LOG_ERRORS, getBinaryData(status_elem));
    }


  /**
  * Outputs a detailed status message to the log.
  * <p>
  * Outputs a detailed status message to the log.  This method completes the
  * given DirXML-Structured Error Document.
  * <p>
  *
  * @param status_level The status level, such as "warning", "error", "retry" or "success"
  * @param element The root element of the status message
  */
  public static void
  logDetail(String status_level, Element element)
    {
    Document doc;
	ConfigAbstraction Registry;
	int DriverLogLevel;

    doc = element.getOwnerDocument();

	Registry = (ConfigAbstraction) ThreadGroupVars.get("registry");
	if(Registry == null){
		return;
	}

	DriverLogLevel = Registry.getDriverLogInfo(null);
	// Same level filter as the text overload, applied before the element is changed.
	if( ( (DriverLogLevel == LOG_TURNED_OFF) ||
	      (DriverLogLevel == LOG_TIME_ONLY) ) ||
	    ( (status_level.equals("warning")) && (DriverLogLevel == LOG_ERRORS) ) ||
	    ( ( (status_level.equals("success")) ||
	        (status_level.equals("retry")) )  && (DriverLogLevel != LOG_ALL_MESSAGES) ) ){
	    return;
	}

	Node FirstChild = element.getFirstChild();
	Node FirstChildRemoved = null;
	Element TagElement;
	Node DescriptionNode;

	/* A lone text child is moved into a <description> element */
	if(FirstChild != null){
		FirstChild = element.getFirstChild();
		if( (FirstChild == element.getLastChild() ) &&
			(FirstChild.getNodeType() == Node.TEXT_NODE) ){
			FirstChildRemoved = element.removeChild(FirstChild);
		}
	}

	if(FirstChildRemoved != null){
		TagElement = XdsUtil.getFirstElementByTagName(element, "description");

    	if(TagElement == null){
			TagElement =  doc.createElement("description");
	    	element.appendChild(TagElement);
	    	DescriptionNode = FirstChildRemoved;
	    	TagElement.appendChild(DescriptionNode);
    	}
	}

    addLogDataElements(element);
	addHostServerElement(element);

    // Always sent as LOG_ERRORS, whatever status_level is.
    logStatusData(LOG_ERRORS, getBinaryData(element));
    }

  /**
  * Outputs a status message to the log.
  * <p>
  * Outputs a status message to the log for the current channel.
  * <p>
  *
  * @param status_level The status level, such as "warning", "error", "retry" or "success"
  * @param description A text string describing the status message.
  */
  public static void
  logStatus(String status_level, String description)
    {
	String Channel;

	Channel = (String)ThreadVars.get("channel");
	logStatus(Channel,  status_level,  description);

	}


  /**
  * Outputs a status message to the log.
  * <p>
  * Outputs a status message to the status log attribute of the object
  * belonging to the given channel.
  * <p>
  *
  * @param Channel The channel: "subscriber", "publisher" or another value for the driver set
  * @param status_level The status level, such as "warning", "error", "retry" or "success"
  * @param description A text string describing the status message.
  */
  public static void
  logStatus(String Channel, String status_level, String description)
    {
	ConfigAbstraction Registry;
    JCReadFilter Filter = null;
    int DriverLogLevel;
    JCValue[] LogValues;
	String DriverDN;

	String LogAttributeName = new String("DirXML-StatusLog");
	PrintStream out = System.out;
	JCContext context = null;

    StringBuffer line = new StringBuffer();

    line.append(NdsConstants.BRRED);

	Registry = (ConfigAbstraction) ThreadGroupVars.get("registry");

	if(Registry == null){
		return;
	}

	DriverDN = (String) ThreadGroupVars.get("vrDriverDN");
	// Nothing is logged without a registry and a non-empty driver DN.
	if( DriverDN == null ||
	    DriverDN.length() == 0 ){
		return;
	}

	DriverLogLevel = Registry.getDriverLogInfo(null);
	if(DriverLogLevel == LOG_TURNED_OFF){
		return;
	}

	if( (DriverLogLevel == LOG_ERRORS) && (status_level.equals("warning")) ){
		return;
	}

	if( (description == null)||(description.length() == 0) ){
		description = new String("No Error Description Provided");
	}

	String LogObjectDN;

    // A null channel is treated as subscriber. "driver" and any other value log to the driver set
    // object.
    if(Channel == null || Channel.equals("subscriber") ){
    	LogObjectDN = new String(Registry.getSubscriberDN());
    }
    else if(Channel.equals("publisher")){
    	LogObjectDN = new String(Registry.getPublisherDN());
    }
    else{
    	LogObjectDN = new String(Registry.getDriverSetDN());
    }

    String Buffer;
    String ObjectDN;
	// Only the "driver" channel reports the driver's DN; every other channel reports the thread's
	// current object.
	if("driver".equals(Channel)){
		ObjectDN = Registry.getDriverDN();
	}
	else{
		ObjectDN = (String)ThreadVars.get("currentObject");
	}

	if( (ObjectDN == null)||(ObjectDN.length() == 0) ){
		ObjectDN = new String("No Object Name Provided");
	}

	try{
		// This duplicate is freed below, not the context held by the registry.
		context = Registry.getContext().duplicate();
	 /* See if the object is still in the eDir database. If not, return to caller */
		context.nameToID(1, LogObjectDN);
	} catch (Throwable t) {
		line.append("\nUnable to resolve to log object - ");
		line.append(t.toString());
		out.println(line.toString());

		if(context != null){
			context.free();
		}
		return;
	}

	try{
		JCTimeValue TimeValue = new JCTimeValue();
		long CurrentTime = System.currentTimeMillis();

		// Stored in whole seconds: 12345 ms becomes 12.
		TimeValue.setTime(CurrentTime/1000);
		TimeValue.operation = NdsConstants.DSV_OVERWRITE_VALUE;
		TimeValue.attributeName = new String("DirXML-LastLogTime");

		JCValue[] TimeValues = new JCValue[1];

		TimeValues[0] = TimeValue;
		JClient.modifyEntry(context, TimeValues);

		// At LOG_TIME_ONLY only DirXML-LastLogTime is written; no status-log value is read,
		// trimmed or added.
		if(DriverLogLevel != LOG_TIME_ONLY){
			// read the existing log values
			Filter = new JCReadFilter(false, new JCTimestamp(),
							new String[] {LogAttributeName});

			LogValues = new JCValue[0];
			try{
				LogValues = JClient.readEntry(context, 1L, Filter);
			} catch (JCException jJCExceptSearch) {
				// The two listed codes leave LogValues empty and logging continues. Any other code
				// is printed here and rethrown to the outer catch, which prints it again.
				if( (jJCExceptSearch.getErrorCode() != -602) &&
					(jJCExceptSearch.getErrorCode() != -603) ){

					line.append("\nFailed to read DirXML-Log attribute from ");
					line.append(LogObjectDN);
					line.append(jJCExceptSearch.toString());

					out.println(line.toString());

					// Not much else we can do here really.
					throw jJCExceptSearch;
				}
			}

			int LogLimit;
			LogLimit = Registry.getDriverLogInfo(new String("LogLimit") );
			// Trimming runs only when the stored count exceeds LogLimit, before the new value is
			// added.
			if( (LogValues != null)&&(LogValues.length > LogLimit) ){
				// correct the count to leave about LogLimit/2 entries
				removeOldValues(context, LogValues, LogLimit);
			}

			// The value holds four strings: seconds, then level, description and object DN, each
			// followed by CRLF, e.g. "12", "\r\nerror\r\n", "desc\r\n", "cn=x\r\n".
			JCCIlistValue LogItem = new JCCIlistValue();

			LogItem.attributeName = LogAttributeName;
			Long TimeStampSeconds = new Long(CurrentTime / 1000);
			Buffer = TimeStampSeconds.toString();
			LogItem.addString(Buffer);
			Buffer = new String("\r\n" + status_level + "\r\n");
			LogItem.addString(Buffer);
			Buffer = new String(description + "\r\n");
			LogItem.addString(Buffer);
			Buffer = new String(ObjectDN + "\r\n");
			LogItem.addString(Buffer);
			LogItem.operation = NdsConstants.DSV_OVERWRITE_VALUE;

			JCValue[] LogItemValues = new JCValue[1];

			LogItemValues[0] = LogItem;
			JClient.modifyEntry(context, LogItemValues);
		}

	} catch (JCException jJCExcept) {
		if( (jJCExcept.getErrorCode() != -614) ){
    		line.append("\nFailed to log error - ");
			line.append(jJCExcept.toString());
			out.println(line.toString());
		}
	} catch (Throwable t) {
		line.append("\nException - ");
		line.append(t.toString());
		out.println(line.toString());
	} finally {
		if(context != null){
			context.free();
		}
	}

	}	// end logStatus()


	native static void logStatusData(int ErrorCodeType, byte[] rawXML);


	public static void removeOldValues(JCContext Context, JCValue[] Values, int LogLimit) throws JCException{
		/* remove the oldest values from the attribute so that
		   LogLimit - LogLimit/2 values remain */

		JCValue[] OldValues;
		JCValue CurrentValue;
		int x;
		int a;

		Comparator JCValueSort = new JCTimeStampComparator();

		// Sorts the caller's array in place, oldest first. This is why the first x entries are the
		// ones deleted below.
		Arrays.sort(Values, JCValueSort);


	 	/* Remove values from the lower (oldest) end of the array "Values" */

	 	try{
		 	// Worked example: 120 values with LogLimit 100 gives a = 50 and x = 120 - 100 + 50 =
		 	// 70 to delete, leaving 50. With an odd LogLimit of 101, 51 values remain.
		 	a = LogLimit / 2;
		 	x = Values.length;
		 	x = x - LogLimit;
		 	x = x + a;

	 		// The do-while below always runs at least once, so it must only be reached when x is
	 		// at least 1.
	 		if( x > 0){
		 		OldValues = new JCValue[x];
		 	} else {
		 		return;
		 	}

		 	a = x;
		 	x = 0;
		 	do {
	   			 // Every value must be a JCCIlistValue, or this cast throws ClassCastException.
	   			 CurrentValue = (JCCIlistValue)Values[x];
	   			 CurrentValue.operation = NdsConstants.DSV_REMOVE_VALUE;
		 		OldValues[x] = CurrentValue;

			  	 a = a-1; /* count down remaining values */
				 x = x+1; /* increment index */
			} while ( a>0 );

			/* Delete them from the eDir database */
			JClient.modifyEntry(Context, OldValues);
		} catch (JCException jClientError) {
	    	throw jClientError;
		}

	}




} // end class ErrorLog
