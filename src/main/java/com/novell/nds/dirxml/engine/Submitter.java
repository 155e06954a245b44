/*
 * A command-line tool that logs in to an NDS server with the given credentials, loads the schema
 * cache and reads an XDS document from a file or stdin. It passes that document through
 * `XmlInputProcessor` and prints the indented result, or prints the parser errors if reading
 * failed.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import novell.jclient.JCContext;
import novell.jclient.JCNetworkAddress;
import novell.jclient.JClient;

/**
	Submit files to the DirXML engine.
*/
public class Submitter
{
	public static void main(String[] args)
	{
		boolean jclientInitialized = false;
		
		try
		{
			// `usage` ends the JVM, so a wrong argument count never reaches the indexing below.
			if ((args.length < 4) || (args.length > 5))
			{
				usage();
			}
			
			// Parse args
			String ndsServer = args[0];
			String ndsPort = args[1];
			String ndsUserName = args[2];
			String ndsPassword = args[3];
			InputStream pXDSSource =
				(args.length == 5)? new FileInputStream(args[4]) : System.in;
			
			// Authenticate on nds
			JClient.initialize();
			// The flag is set only after `initialize` succeeds, so `cleanup` runs only for an
			// initialized client.
			jclientInitialized = true;
			JCContext dcl = new JCContext(0, null, NdsConstants.DCLIENT_DEFAULT_DELIM);
			// A non-numeric port throws `NumberFormatException`, which the catch below prints.
			dcl.connect(0L, new JCNetworkAddress(9,
							ndsServer, Long.parseLong(ndsPort)));
			dcl.resolve(2, ndsUserName);
			dcl.login(ndsPassword);
			dcl.setBaseDN(ndsUserName.substring(0, ndsUserName.indexOf('\\', 1)),
				NdsConstants.DCLIENT_DEFAULT_DELIM);
			// The schema cache is loaded here, before any document is processed.
			SchemaCache.init(dcl);

			// Setup xml source
			XmlDocument xmlDoc = new XmlDocument();
			xmlDoc.readDocument(pXDSSource);
			// A null document means parsing failed.
			if (xmlDoc.getDocument() != null)
			{
				// Test output
				XmlInputProcessor xip = new XmlInputProcessor(dcl, null);
				XmlDocument outDoc = new XmlDocument(xip.process(xmlDoc.getDocument()));
				outDoc.setIndent(true);
				System.out.print(outDoc.getDocumentString());
			}
			else
			{
				System.out.println("XML Parser errors on source document: ");
				Vector v = xmlDoc.getParserErrorMsgs();

				for (int i=0; i < v.size(); i++)
				{
					System.err.println((String)v.elementAt(i));
				}
			}
		}
		catch (Throwable t)
		{
			// Every failure is only printed, and the method then returns normally.
			t.printStackTrace();
		}
		finally
		{
			if (jclientInitialized) {
				JClient.cleanup();
			}
		}
	}
	
	private static void usage()
	{
		System.err.println("Usage: java com.novell.nds.dirxml.engine.Submitter host port username password [input_file]");
		System.err.println("    host                   TCP/IP hostname or address");
		System.err.println("    port               TCP/IP port");
		System.err.println("    username               complete NDS username in SLASH format, ie. \\treename\\container\\user");
		System.err.println("    password               the password for the user");
		System.err.println("    input_file             name of the file containing the input XDS (default=stdin)");

		// Exits with status 0 even though the arguments were wrong.
		System.exit(0);
	}
}
