/*
 * Sends leveled trace output to a pluggable TraceInterface backend. Backend classes register with
 * a priority. Each Trace instance, when constructed, instantiates the highest-priority registered
 * class through its no-argument constructor. Messages are prefixed with the instance identifier
 * and a tab indent that pushIndent and popIndent manage as a stack.
 */
package com.novell.nds.dirxml.driver;

import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.TreeMap;

import java.util.Stack;

import org.w3c.dom.Document;

public class Trace
{
	public static final int NO_TRACE = 0;
	public static final int DEFAULT_TRACE = 1;
	public static final int XML_TRACE = 2;

	private String identifier;
	private int tabCount;
	private Stack stack;
	private TraceInterface tracer;

	/**
	 * Double priority maps to Class in ascending order. Registering the same priority again
	 * replaces the earlier class.
	 */
	private static TreeMap implMap = new TreeMap();

	public Trace(String className) {
		identifier = className;
		Class clazz = null;
		synchronized(implMap)
		{
			Iterator i = implMap.values().iterator();
			if (!i.hasNext()) {throw new Error("Unable to find a TraceInterface implementation");}
			// The loop leaves clazz at the last, highest-priority class.
			while (i.hasNext()) {
				clazz = (Class) i.next();
			}
		}
		try {
			tracer = (TraceInterface) clazz.getDeclaredConstructor().newInstance();
		} catch(Throwable t) {
			throw new Error("Unable to construct a TraceInterface instance");
		}
	}

	private String buildMessage(String s) {
		// Otherwise the result is identifier, ": ", then tabCount tabs: identifier "X", tabCount
		// 2, "hi" gives "X: \t\thi".
		if ((identifier == null) && (tabCount == 0)) {return s;}
		StringBuffer sb = new StringBuffer(128);
		sb.append(identifier);
		sb.append(": ");
		for (int i = 0; i < tabCount; i++) {
			sb.append('\t');
		}
		sb.append(s);
		return sb.toString();
	}

	public int getTraceLevel() {return tracer.getLevel();}

	/**
	 * Does nothing when the backend level is 0 or the stack is empty.
	 */
	public void popIndent() {
		if (tracer.getLevel() > 0) {
			if ((stack != null) && !stack.empty()) {
				Integer i = (Integer) stack.pop();
				tabCount = i.intValue();
			}
		}
	}

	/**
	 * Sets an absolute indent rather than adding to the current one, and saves the old value for
	 * popIndent.
	 */
	public void pushIndent(int n) {
		if (tracer.getLevel() > 0) {
			if (stack == null) {stack = new Stack();}
			stack.push(new Integer(tabCount));
			tabCount = n;
		}
	}

	public static void registerImpl(Class clazz, double priority) {
		synchronized(implMap) {
			Double d = new Double(priority);
			implMap.put(d, clazz);
		}
	}

	/**
	 * Clears the indent regardless of trace level.
	 */
	public void resetIndent() {
		tabCount = 0;
		if (stack != null) {while (!stack.empty()) stack.pop();}
	}

	public void trace(XmlDocument document) {trace(document, XML_TRACE);}

	public void trace(XmlDocument document, int level) {
		int trcLevel = tracer.getLevel();
		// Output passes when the backend level is at least the requested level and above 0. At
		// backend level 1, documents at XML_TRACE (2) are dropped, but default-level messages
		// pass.
		if ((trcLevel >= level) && (trcLevel > 0)) {
			this.trace("XML Document:", level);
			// Only the header line gets the identifier and indent; the document goes to the
			// backend as is.
			tracer.trace(level, document);
		}
	}

	public void trace(String message) {trace(message, DEFAULT_TRACE);}

	public void trace(String message, int level) {
		int trcLevel = tracer.getLevel();
		if ((trcLevel >= level) && (trcLevel > 0)) {tracer.trace(level, buildMessage(message));}
	}

	public void trace(Document document) {trace(document, XML_TRACE);}

	public void trace(Document document, int level) {
		int trcLevel = tracer.getLevel();
		if ((trcLevel >= level) && (trcLevel > 0)) {
			if (document == null) {
				trace("null document", level);
				return;
			}
			this.trace("XML Document:", level);
			// The DOM Document is wrapped in an XmlDocument for the backend.
			tracer.trace(level, new XmlDocument(document));
		}
	}
}
