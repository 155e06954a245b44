/*
 * Opens a stream attribute of a directory object named by a URL. connect decodes the URL, builds
 * the object name from its host and file, takes the attribute from the reference or uses XmlData,
 * and opens an NDSStreamAttributeInputStream on a context. The context is duplicated from the
 * thread's base context when one was set, or created fresh. getInputStream calls connect, which
 * does its work only once.
 */
package com.novell.nds.dirxml.engine.url.vnd.nds.stream;

import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.nds.dirxml.io.NDSStreamAttributeInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import novell.jclient.JCContext;
import novell.jclient.JCException;

/**
 ** URL access to NDS <code>application/octet-stream</code> data.
 **/
public class StreamURLConnection
	extends NDSURLConnection
{

	public StreamURLConnection(URL url)
	{
		super(url);
	}

	public void connect()
		throws IOException
	{
		String attrName;
		String dn;
		String f;
		JCContext jcc;
		JCContext baseJcc;
		String treeName;

		if (connected == false) {
			// Set in case operation fails, so that free can be called.
			jcc = null;

			try {
				f = url.getFile();
				treeName = url.getHost();
				attrName = url.getRef();
				if (attrName == null || attrName.length() == 0) {
					attrName = DEFAULT_ATTRIBUTE;
				}

				// The URL parts arrive encoded; we decode them here.
				attrName = decodeURL(attrName);
				f = decodeURL(f);

				// With no host the leading slash is dropped, so "/a.b" names "a.b"; with host T
				// the name becomes "/T/a.b".
				if (treeName == null || treeName.length() == 0) {
					if (f.charAt(0) == '/') {
						f = f.substring(1);
					}
				}
				else {
					treeName = decodeURL(treeName);
					f = "/" + treeName + f;
				}

				// Can reuse connections from creating thread?
				baseJcc = getThreadBaseContext();
				// The thread's context is duplicated so that setBaseDN changes only the copy.
				if (baseJcc != null) {
					jcc = baseJcc.duplicate();
					jcc.setBaseDN(null, DELIMITERS);
				}
				else {
					jcc = new JCContext(0, null, DELIMITERS);
				}
				dn = f;
				inputStream = new NDSStreamAttributeInputStream(jcc, dn,
					attrName);
				connected = true;
			}
			catch (JCException jce) {
				// jcc is still null if the failure came before a context was made, so there is
				// nothing to free.
				if (jcc != null) {
					jcc.free();
				}
				throw new IOException(jce.toString());
			}
		}
	}

	public int getContentLength()
	{
		return (-1);
	}

	public String getContentType()
	{
		return ("application/octet-stream");
	}

	public InputStream getInputStream()
		throws IOException
	{
		connect();
		return (inputStream);
	}

	private NDSStreamAttributeInputStream inputStream;

	private static final String DELIMITERS = "00./+=*\\";

	private static final String DEFAULT_ATTRIBUTE = "XmlData";

}
