package com.novell.nds.dirxml.engine;

import com.novell.xml.dom.DOMWriter;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
	Static utility class which formats and prints both legacy and XMLized
	status messages. This class has routines that output a simple text 
	string or a robust, even complete XML element, and give you your choice
	of taking the whole logging string and subsystem as a black box or
	retrieving the log string for further processing.

	These methods produce the familiar (and useful, for engine developers)
	output to stdout, and also log certain status settings into the
	ErrorLog object, which will in turn make it into the engine's error
	log. Operational errors that engine users will want to see AND have in
	the error log are routed through this method.
 */
public abstract class StatusLog
{
	public static String getStatusMessage(Element statusElement)
	{
		Document d = statusElement.getOwnerDocument();
		
		// The fragment comes from the status element's own document, so grafted nodes share its
		// owner.
		Node dp = d.createDocumentFragment();
		
		Node child = statusElement.getFirstChild();
		// A status with no children yields "" rather than null.
		if (child == null)  // blank status with no message
			return "";
		do
		{
			XdsUtil.graftSubtree(dp, child);
			child = child.getNextSibling();
		}
		while ( child != null);
		
		Node docElement = dp.getFirstChild();
		// A single text child is returned as plain text. Anything else is written out as indented
		// XML with no declaration.
		if ((docElement == dp.getLastChild()) && (docElement.getNodeType() == Node.TEXT_NODE))
		{
			return docElement.getNodeValue();
		}
		else
		{
			StringWriter sw = new StringWriter();
			DOMWriter xs = new DOMWriter(dp, sw);
			xs.setWriteDeclaration(false);
			xs.setIndent(true);

			try
			{
				xs.write();
			}
			catch (IOException ioe)
			{
			}

			return sw.toString();
		}
	}
	
	/*
		Returns the value of the first text child of the node, or null.
	 */
	public static String getTextValue(Node n)
	{
		// Only direct children are checked; returns null for a null node or when there is no text
		// child.
		if (n != null)
		{
			n = n.getFirstChild();
			while (n != null)
			{
				if (n.getNodeType() == Node.TEXT_NODE)
				{
					return n.getNodeValue();
				}

				n = n.getNextSibling();
			}

			return null;
		}
		
		return null;
	}

	/**
		Formats a status object and writes it to stdout.
	*/
	public static void log(String level, String s)
	{
		// The same text serves as both the console message and the error log message.
		String mfem = new String(s);
		log(level, s, mfem);

		if (level != null)
		{
			ErrorLog.logDetail(level, mfem);
		}

		return;
	}

	/**
		Formats a status object and writes it to stdout.
	*/
	public static void log(String level, String mfm, String mfem)
	{
		PrintStream out = System.out;
		
		StringBuffer msg = new StringBuffer();
		
		String color = null;

		// The level compare is case-sensitive; any level other than the four named here is shown
		// in green. A null level gives no colour, no Status line and no error log entry.
		if (level != null)
		{
			if (level.equals("error") || level.equals("fatal"))
			{
				color = NdsConstants.BRRED;
			}
			else if (level.equals("retry") || level.equals("warning"))
			{
				color = NdsConstants.YELLOW;
			}
			else
			{
				color = NdsConstants.BRGREEN;
			}
		}

		if (color != null)
		{
			msg.append(color);
		}
		msg.append("\nDirXML Log Event -------------------"); 

		// The driver comes from thread-group storage, while channel and object come from
		// per-thread storage; empty values are left out.
		String ds = (String) ThreadGroupVars.get("vrDriverDN");

		if ((ds != null) && (ds.length() != 0))
		{
			msg.append("\n    Driver = ");
			msg.append(ds);
		}

		String cs = (String) ThreadVars.get("channel");

		if ((cs != null) && (cs.length() != 0))
		{
			msg.append("\n    Channel = ");
			msg.append(cs);
		}

		String cos = (String) ThreadVars.get("currentObject");

		if ((cos != null) && (cos.length() != 0))
		{
			msg.append("\n    Object = ");
			msg.append(cos);
		}

		if ((level != null) && (level.length() != 0))
		{
			msg.append("\n    Status = ");
			msg.append(level);
		}
		
		if ((mfm != null) && (mfm.length() != 0))
		{
			msg.append("\n    Message = ");
			msg.append(mfm);
		}
			
		out.println(msg.toString());
						
		// Only warning, error and fatal are sent to logStatus; retry and other levels are printed
		// only.
		if ((level != null) &&
			(level.equals("warning") || level.equals("error") || level.equals("fatal")))
		{
			ErrorLog.logStatus((String) ThreadVars.get("channel"), level, mfem);
		}

		return;
	}

	/**
		Formats a throwable as a status object and writes it to stdout.
	*/
	public static void log(Throwable t)
	{
		VRDException e;

		if (!(t instanceof VRDException))
		{
			e = new VRDException(t);
		}
		else
		{
			e = (VRDException) t;
		}

		String msg = e.getLocalizedMessage();

		// An empty message falls back to toString so the log line is never blank.
		if ((msg == null) || (msg.length() == 0))
		{
			msg = e.toString();
		}
			
		String level = null;
		
		// The error code sets the level; any code other than these two is logged as error.
		if (e.getErrorCode() == VRDException.VR_RETRY_ERROR)
		{
			level = "retry";
		}
		else
		{
			if (e.getErrorCode() == VRDException.VR_FATAL_DRIVER_ERROR)
			{
				level = "fatal";
			}
			else
			{
				level = "error";
			}
		}
		
		log(level, msg);
	}

	/**
		Formats an XML status object and writes it to stdout.
	*/
	public static void log(Document d)
	{
		if (d != null)
		{
			// Matches status elements at any depth in document order, so a nested status is logged
			// on its own and also appears inside its parent's message.
			NodeList statusNodes = d.getElementsByTagName("status");
			
			for (int i = 0; i < statusNodes.getLength(); ++i)
			{
				Element statusEle = (Element) statusNodes.item(i);
				log(statusEle);
			}

			return;
		}

		return;
	}

	/**
		This method takes an element which contains status information, and
		prints and logs it according to the other logging methods
	*/
	public static void log(Element statusElement)
	{
		// use the status's level as the priority
		String level = statusElement.getAttribute("level");
		// getAttribute returns "" for a missing level, never null, so such a status is shown in
		// green and still sent to logDetail.
		String mfm = getStatusMessage(statusElement);
		String mfem = null;	// mfem: Message For Error Message
		// Searches all descendants and takes the first text child of the first description found;
		// with no description, the whole message is used.
		NodeList descriptionNodes = statusElement.getElementsByTagName("description");

		if (descriptionNodes.getLength() == 0)
		{
			mfem = getStatusMessage(statusElement);
		}
		else
		{
			mfem = getTextValue((Element) descriptionNodes.item(0));
		}

		log(level,mfm,mfem);
		
		if (level != null)
		{
			ErrorLog.logDetail(level, statusElement);
		}
	}
}
