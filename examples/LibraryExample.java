// The library for driver-shim writers, step by step: documents, delimited text, the channel filter,
// trace and SSL sockets. Run (after mvn -B -q package -DskipTests):
//   java -cp 'target/classes:target/lib/*' examples/LibraryExample.java [keystore.jks [password [alias]]]
import com.novell.nds.dirxml.driver.*;
import com.novell.nds.dirxml.driver.ssl.*;
import com.novell.nds.dirxml.engine.TraceImpl;

import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Walks through the driver library one area at a time, printing each result: trace setup, one XML
 * document converted between string, DOM, bytes and SAX, delimited text to XML and back, a channel
 * filter, and SSL sockets from two factories. Order matters: the key-store step sets the
 * javax.net.ssl system properties, and the later "kmo" step only does a full echo when a key store
 * was given. echo runs the server side on its own thread and the client side on the caller's
 * thread.
 */
public class LibraryExample {
	static void step(String s) {System.out.println("\n== " + s);}

	public static void main(String[] args) throws Exception {
		step("Trace: register the engine's TraceImpl as the engine does, set the engine trace level");
		Trace.registerImpl(TraceImpl.class, 10.0);
		com.novell.nds.dirxml.engine.Trace.setTraceLevel(Trace.XML_TRACE);
		Trace trace = new Trace("LibraryExample");
		trace.trace("driver trace level is " + trace.getTraceLevel());

		step("XmlDocument: one document as string, DOM, bytes and SAX source");
		XmlDocument doc = new XmlDocument("<nds><input><add class-name=\"User\" src-dn=\"jdoe\">"
			+ "<add-attr attr-name=\"Surname\"><value>Doe</value></add-attr>"
			+ "<password is-sensitive=\"true\">secret</password></add></input></nds>");
		Document dom = doc.getDocument();
		System.out.println("DOM root: " + dom.getDocumentElement().getNodeName());
		byte[] bytes = new XmlDocument(dom).getDocumentBytes("UTF-8");
		System.out.println("as " + bytes.length + " UTF-8 bytes, parsed back: "
			+ new XmlDocument(bytes).getDocument().getElementsByTagName("add").getLength() + " <add>");
		XmlDocument viaSax = new XmlDocument(doc.getDocumentSAX(), new InputSource());
		System.out.println("through SAX: " + viaSax.getDocumentString());
		trace.trace(viaSax);  // the engine's trace hides is-sensitive elements
		// The unclosed input element makes this document malformed, so the line below prints what
		// getDocument gives on a parse failure together with the parser's messages.
		XmlDocument broken = new XmlDocument("<nds><input></nds>");
		System.out.println("broken document gives " + broken.getDocument() + ", errors "
			+ broken.getParserErrorMsgs());

		step("DelimitedText: records with a header row to XML and back");
		DelimitedText csv = new DelimitedText(',', true);
		// The second record has a quoted field holding a comma and doubled quotes, and the third
		// has a quoted field that spans a line break, so parsing and writing back are both tested
		// on quoting.
		Document records = csv.convertToXML(new StringReader(
			"CN,Surname,Description\njdoe,Doe,\"Doe, \"\"JD\"\"\"\nasmith,Smith,\"two\nlines\"\n"));
		System.out.println(new XmlDocument(records).getDocumentString());
		StringWriter text = new StringWriter();
		csv.convertFromXML(records, text);
		System.out.print("back to text:\n" + text);

		step("DriverFilter / ClassFilter from a driver-filter element");
		DriverFilter filter = new DriverFilter(new XmlDocument("<driver-filter>"
			+ "<allow-class class-name=\"User\"><allow-attr attr-name=\"Surname\"/></allow-class>"
			+ "</driver-filter>").getDocument().getDocumentElement());
		// The lookups use "user" and "SURNAME", which differ in case from the filter's "User" and
		// "Surname", next to a class and an attribute the filter does not name.
		System.out.println("passClass(user)=" + filter.passClass("user")
			+ " passClass(Group)=" + filter.passClass("Group")
			+ " User/SURNAME=" + filter.getClassFilter("User").passAttribute("SURNAME")
			+ " User/Title=" + filter.getClassFilter("User").passAttribute("Title"));

		step("SSLFactory \"keystore\": JSSE sockets from a key store");
		InetAddress lo = InetAddress.getLoopbackAddress();
		// With no key store this step is skipped, and the kmo step below then connects without
		// exchanging data.
		if (args.length == 0) {
			System.out.println("no key store given; make one with\n  keytool -genkeypair -alias shim"
				+ " -keyalg RSA -dname CN=localhost -storetype JKS -keystore shim.jks"
				+ " -storepass changeit -keypass changeit\nand pass shim.jks as the first argument");
		}
		else {
			// The password and the alias default to the values in the keytool command printed
			// above.
			String pwd = args.length > 1 ? args[1] : "changeit";
			KeyStoreSSLFactory jsse = (KeyStoreSSLFactory) SSLFactory.getInstance("keystore");
			jsse.setKeyStore(args[0], pwd.toCharArray());
			jsse.setKey(args.length > 2 ? args[2] : "shim", pwd.toCharArray());
			System.out.println(jsse.getClass().getName() + " on " + args[0]);
			// Port 0 binds any free port on loopback with a backlog of 1; the client then connects
			// to that actual port.
			try (ServerSocket ss = jsse.createServerSocket(0, 1, lo)) {
				echo(ss, jsse.createSocket(lo, ss.getLocalPort()));
			}
			// The NSSL stand-in takes its keys from the JVM's default SSL context.
			for (String p : new String[] {"keyStore", "trustStore"}) {
				// The same file serves as both key store and trust store, so the peer trusts its
				// own key. These properties must be set before the default SSL context is first
				// built.
				System.setProperty("javax.net.ssl." + p, args[0]);
				System.setProperty("javax.net.ssl." + p + "Password", pwd);
				System.setProperty("javax.net.ssl." + p + "Type", "JKS");
			}
		}

		step("SSLFactory \"kmo\": sockets from a key material object (NSSL stand-in)");
		KmoSSLFactory kmo = (KmoSSLFactory) SSLFactory.getInstance("kmo");
		try {
			// setKmo has not been called yet, so this call is expected to throw
			// IllegalStateException.
			kmo.createServerSocket(0);
		}
		catch (IllegalStateException e) {
			System.out.println("before setKmo: " + e.getMessage());
		}
		kmo.setKmo("SSL CertificateDNS");
		try (ServerSocket ss = kmo.createServerSocket(0, 1, lo)) {
			System.out.println(kmo.getClass().getName() + " listening on " + ss.getLocalSocketAddress());
			Socket c = kmo.createSocket(lo, ss.getLocalPort());
			// Without key material a handshake cannot succeed, so the echo only runs when a key
			// store was given.
			if (args.length > 0) {echo(ss, c);}
			else {
				System.out.println("client socket connected (client mode "
					+ ((SSLSocket) c).getUseClientMode() + "); no handshake without a key store");
				c.close();
			}
		}
		System.out.println("shared SecureRandom: " + SecureRandomFactory.getSecureRandom().getAlgorithm());
	}

	/** One line from client to server and back over the SSL pair. */
	static void echo(ServerSocket ss, Socket client) throws Exception {
		// The server accepts one connection, reads one line and answers it. The PrintStream
		// auto-flushes, so the reply is sent before the client's readLine would otherwise block
		// forever.
		Thread server = new Thread(() -> {
			try (Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				new PrintStream(s.getOutputStream(), true).println("echo: " + in.readLine());
			}
			catch (IOException e) {System.out.println("server: " + e);}
		});
		server.start();
		try (Socket c = client) {
			new PrintStream(c.getOutputStream(), true).println("hello over SSL");
			String reply = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
			// The handshake has completed by the time data has been exchanged, so the session
			// reports the protocol and the server's certificate subject.
			SSLSession session = ((SSLSocket) c).getSession();
			System.out.println(reply + " (" + session.getProtocol() + ", peer "
				+ session.getPeerPrincipal().getName() + ")");
		}
		// The join waits for the server thread to finish before the caller's try block closes the
		// server socket.
		server.join();
	}
}
