package com.novell.nds.dirxml.engine.url;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

import novell.jclient.JCContext;

/**
 ** Adds common NDS functionality to URLConnection.
 **/
public abstract class NDSURLConnection
	extends URLConnection
{

	public NDSURLConnection(URL url)
	{
		super(url);
	}

	/**
	 ** Converts a URL-encoded string into an unencoded string.
	 ** Characters &quot;%<I>xx</I>&quot; are converted to a single,
	 ** raw octet using hex value <I>xx</I>.
	 ** Character &quot;+&quot; is converted to a space character.
	 **/
	public static String decodeURL(String converted)
	{
		ByteArrayOutputStream bos;
		int i;
		char c;

		bos = new ByteArrayOutputStream(converted.length());

		for (i = 0; i < converted.length(); i++) {
			c = converted.charAt(i);
			if (c == '+') {
				bos.write(' ');
			}
			else if (c == '%') {
				// A '%' takes the next two characters as hex digits, high digit first, and the
				// loop index moves past both.
				i++;
				c = (char)(Character.digit(converted.charAt(i), 16) * 16);
				i++;
				c += Character.digit(converted.charAt(i), 16);
				bos.write(c);
			}
			else {
				bos.write(c);
			}
		}

		return bos.toString();
	}

	/**
	 ** Adds this package to the list of URL protocol handler packages.
	 **/
	public static void enableURLHandlers()
	{
		String pList;
		StringTokenizer t;

		// The JDK finds a handler for protocol p as <package>.p.Handler in each listed package, so
		// the vnd.nds.* subpackages here serve the matching protocols. This must run before such
		// URLs are built.
		pList = System.getProperty(handlerProperty);
		if (pList == null || pList.length() == 0) {
			pList = new String(handlerPackage);
			System.getProperties().put(handlerProperty, pList);
			return;
		}
		else {
			// If we are already in list,
			// we needn't do anything more.
			t = new StringTokenizer(pList, "|");
			while (t.hasMoreTokens()) {
				// Only an exact token match counts, so calling this again leaves the list
				// unchanged.
				if (t.nextToken().equals(handlerPackage)) {
					return;
				}
			}
		}

		// If we pass this point,
		// our package is not in the list, so we should add it.
		pList += "|" + handlerPackage;
		System.getProperties().put(handlerProperty, pList);
	}

	/**
	 ** The JCContext of the creating thread.
	 **/
	public static JCContext getThreadBaseContext()
	{
		// Null when the current thread has no context registered.
		return ((JCContext)contextTable.get(Thread.currentThread()));
	}

	/**
	 ** Sets the JCContext of the creating thread.
	 **/
	public static JCContext setThreadBaseContext(JCContext jcc)
	{
		// Passing null removes the thread's entry; otherwise an entry stays until removed. The
		// previous context is returned either way.
		if (jcc == null) {
			return ((JCContext)contextTable.remove(Thread.currentThread()));
		}
		else {
			return ((JCContext)contextTable.put(Thread.currentThread(), jcc));
		}
	}

	static Hashtable contextTable = new Hashtable();
	static final String handlerProperty = "java.protocol.handler.pkgs";
	static final String handlerPackage =
		"com.novell.nds.dirxml.engine.url";

}
