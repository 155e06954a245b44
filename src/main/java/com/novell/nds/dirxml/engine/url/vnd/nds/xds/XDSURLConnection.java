/*
 * Reads directory objects named by a URL and serves them as an application/x-xds XML document.
 * connect splits the URL file into name, scope and attribute-list parts, turns the reference into
 * attribute names, and has NDSReader fill an "output" document that is kept in urlDoc. getContent
 * returns that document, while getData serializes it once into bytes that back getContentLength
 * and getInputStream. Each of these connects on demand.
 */
package com.novell.nds.dirxml.engine.url.vnd.nds.xds;

import com.novell.nds.dirxml.engine.NDSReader;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.xml.dom.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import novell.jclient.JCContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 ** URL access to NDS <code>application/x-xds</code> data.
 **/
public class XDSURLConnection
	extends NDSURLConnection
{

	public XDSURLConnection(URL url)
	{
		super(url);
	}

	public void connect()
		throws IOException
	{
		JCContext jcc;
		JCContext baseJcc;
		int scope;
		String scopeString;
		Node result;
		String u;
		URL url;
		String dn;
		String[] attributeNames;
		String file;
		String host;
		String fileComponents[];
		String attrList;

		if (connected != true) {
			url = getURL();
			host = url.getHost();

			file = "";
			attrList = "";
			scope = 0;
			scopeString = "";
			attributeNames = null;
			jcc = null;

			// Example: "/o.acme?sub" gives name "/o.acme" and scope "sub"; with no '?' only the
			// name is set.
			fileComponents = splitFilename(url.getFile());
			if (fileComponents[0] != null) {
				file = decodeURL(fileComponents[0]);
			}
			if (fileComponents[1] != null) {
				scopeString = decodeURL(fileComponents[1]);
				// An empty or absent scope means base (0); one gives 1, sub gives 2, and any other
				// word rejects the URL.
				if (scopeString.equals(SCOPE_BASE) ||
					scopeString.equals("")) {
					scope = 0;
				}
				else if (scopeString.equals(SCOPE_ONE)) {
					scope = 1;
				}
				else if (scopeString.equals(SCOPE_SUB)) {
					scope = 2;
				}
				else {
					throw new MalformedURLException();
				}
			}
			if (fileComponents[2] != null) {
				attrList = decodeURL(fileComponents[2]);
			}

			// As in the stream connection, an empty host drops the leading slash, and a host is
			// put in front as "/host".
			if (host == null || host.length() == 0) {
				if (file.charAt(0) == '/') {
					file = file.substring(1);
				}
			}
			else {
				host = decodeURL(host);
				file = "/" + host + file;
			}

			// The reference holds a comma-separated list of attribute names.
			u = url.getRef();
			if (u != null && u.length() != 0) {
				// Example: reference "cn,mail" gives {"cn", "mail"}; names are split before
				// decoding, so an encoded comma stays inside a name. No reference leaves
				// attributeNames null.
				StringTokenizer t =
					new StringTokenizer(u, ",");
				int m;
				m = t.countTokens();
				attributeNames = new String[m];
				for (int i = 0; i < m; i++) {
					attributeNames[i] = decodeURL(t.nextToken());
				}
			}

			try {
				// Can reuse connections from creating thread?
				baseJcc = getThreadBaseContext();
				if (baseJcc != null) {
					jcc = baseJcc.duplicate();
					jcc.setBaseDN(null, DELIMITERS);
				}
				else {
					jcc = new JCContext(0, null, DELIMITERS);
				}
				result = NdsDtd.createDoc("output");
				dn = file;
				NDSReader.readObjects(jcc, dn, null, attributeNames, scope,
					result, null, null, null);
				urlDoc = result.getOwnerDocument();
				connected = true;
			}
			catch (Exception e) {
				// Any failure, including document creation, is rethrown as an IOException carrying
				// the cause's text.
				throw new IOException(e.toString());
			}
			finally {
				// The context is freed on success as well as failure; only the document is kept
				// after connect.
				if (jcc != null) {
					jcc.free();
				}
			}
		}
	}

	public Object getContent()
		throws IOException
	{
		// Connection state is judged by urlDoc, so a failed connect is tried again on the next
		// call.
		if (urlDoc == null) {
			connect();
		}
		return (urlDoc);
	}

	public int getContentLength()
	{
		try {
			return (getData().length);
		}
		catch (IOException e) {
			// A failed connect or serialization reports length 0, not -1.
			return (0);
		}
	}

	public String getContentType()
	{
		return ("application/x-xds");
	}

	private byte[] data;

	private byte[] getData()
		throws IOException
	{
		ByteArrayOutputStream baos;
		Writer out;

		// The bytes are built once and cached, so getContentLength and getInputStream share them.
		if (data == null) {
			if (urlDoc == null) {
				connect();
			}

			baos = new ByteArrayOutputStream();
			// OutputStreamWriter uses the platform default charset, so the byte count depends on
			// it.
			out = new OutputStreamWriter(baos);
			DOMUtil.printDocumentWithFormat(out, urlDoc);
			out.flush();
			data = baos.toByteArray();
		}
		return (data);
	}

	public InputStream getInputStream()
		throws IOException
	{
		// Each call gets a new stream that starts at the beginning of the cached bytes.
		return (new ByteArrayInputStream(getData()));
	}

	private String[] splitFilename(String fileString)
	{
		String[] result;
		int searchStart;
		int searchEnd;

		result = new String[3];

		searchStart = 0;
		searchEnd = 0;
		for (int i = 0; i < result.length; i++) {
			// At most three parts are split: "a?b?c?d" gives "a", "b" and "c", and text after the
			// third '?' is not kept.
			searchEnd = fileString.indexOf('?', searchStart);
			if (searchEnd == -1) {
				result[i] = fileString.substring(searchStart);
				break;
			}
			else {
				// An empty part between two '?' becomes null, so the caller keeps its default; a
				// trailing empty part becomes "".
				if (searchStart == searchEnd) {
					result[i] = null;
				}
				else {
					result[i] = fileString.substring(searchStart, searchEnd);
				}
				searchStart = searchEnd + 1;
			}
		}

		return (result);
	}

	private Document urlDoc;

	private final String DELIMITERS = "00./+=*\\";

	private final String SCOPE_BASE = "base";
	private final String SCOPE_ONE = "one";
	private final String SCOPE_SUB = "sub";

}
