package com.novell.nds.dirxml.engine.url.vnd.nds.haha;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 ** Handler the JDK loads for the vnd.nds.haha protocol (see NDSURLConnection.enableURLHandlers).
 **/
public class Handler
	extends URLStreamHandler
{
	protected URLConnection openConnection(URL u)
		throws IOException
	{
		return new HahaURLConnection(u);
	}
}
