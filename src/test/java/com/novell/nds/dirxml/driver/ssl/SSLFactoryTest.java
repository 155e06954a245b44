/*
 * Tests the two SSLFactory kinds: "keystore" gives a KeyStoreSSLFactory (a JSSEFactory) set up
 * from a key store file and key alias, and "kmo" gives a KmoSSLFactory (an NSSLKmoFactory) set up
 * by a key material object name. makeKeyStore runs the JDK's keytool once for the class to create
 * a JKS holding an RSA key pair for CN=localhost in a temporary directory. A key store factory
 * needs setKeyStore and then setKey before it can make sockets. The tests echo a byte over
 * loopback, check how setUseClientMode and setNeedClientAuth reach server and client sockets, and
 * check the exceptions raised on misuse.
 */
package com.novell.nds.dirxml.driver.ssl;

import static org.junit.jupiter.api.Assertions.*;

import com.novell.nds.dirxml.driver.ssl.jsse.JSSEFactory;
import com.novell.nds.dirxml.driver.ssl.nssl.NSSLKmoFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSL sockets from a key store (JSSE) and from a key material object (the NSSL stand-in). */
class SSLFactoryTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final char[] PWD = "changeit".toCharArray();
	@TempDir static Path dir;
	private static String store;

	@BeforeAll
	static void makeKeyStore() throws Exception {
		store = dir.resolve("shim.jks").toString();
		// keytool comes from java.home, so the JDK running the tests writes the store; its
		// combined output goes to a log file, so no pipe has to be drained.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
			+ File.separator + "keytool", "-genkeypair", "-alias", "shim", "-keyalg", "RSA",
			"-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
			"-keystore", store, "-storepass", "changeit", "-keypass", "changeit")
			.redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
		// A non-zero exit means no store was written, and every later test would fail.
		assertEquals(0, p.waitFor(), "keytool");
	}

	/**
	 * Order matters: setKey before setKeyStore throws IllegalStateException, as factoryErrors
	 * shows.
	 */
	private static KeyStoreSSLFactory keyStoreFactory() throws Exception {
		KeyStoreSSLFactory f = (KeyStoreSSLFactory) SSLFactory.getInstance("keystore");
		f.setKeyStore(store, PWD);
		f.setKey("shim", PWD);
		return f;
	}

	@Test
	void keyStoreSocketsTalkOverLoopback() throws Exception {
		KeyStoreSSLFactory server = keyStoreFactory();
		assertInstanceOf(JSSEFactory.class, server);
		try (ServerSocket ss = server.createServerSocket(0, 1, LOOPBACK)) {
			// The server side runs on its own thread because accept and the handshake block until
			// the client connects; it reads one byte and sends back that byte plus one, so 41
			// comes back as 42.
			CompletableFuture<Integer> echoed = CompletableFuture.supplyAsync(() -> {
				try (Socket s = ss.accept()) {
					int b = s.getInputStream().read();
					s.getOutputStream().write(b + 1);
					s.getOutputStream().flush();
					return b;
				} catch (Exception e) {throw new RuntimeException(e);}
			});
			// The client comes from a second factory built on the same store; the peer principal
			// CN=localhost shows the keytool certificate was presented.
			try (Socket c = keyStoreFactory().createSocket(LOOPBACK, ss.getLocalPort())) {
				c.getOutputStream().write(41);
				c.getOutputStream().flush();
				assertEquals(42, c.getInputStream().read());
				assertEquals("CN=localhost", ((SSLSocket) c).getSession().getPeerPrincipal().getName());
			}
			// The server returns the byte it read; the 10 second limit stops the test hanging if
			// the handshake stalls.
			assertEquals(41, echoed.get(10, TimeUnit.SECONDS));
		}
		// Repeated calls hand back the same SecureRandom instance.
		assertSame(SecureRandomFactory.getSecureRandom(), SecureRandomFactory.getSecureRandom());
	}

	@Test
	void modeAndClientAuthFollowTheSetters() throws Exception {
		KeyStoreSSLFactory f = keyStoreFactory();
		f.setNeedClientAuth(true);
		try (SSLServerSocket ss = (SSLServerSocket) f.createServerSocket(0, 1, LOOPBACK)) {
			assertTrue(ss.getNeedClientAuth());
			assertFalse(ss.getUseClientMode());
			// Client mode switched off after the server socket exists only affects sockets created
			// later, so this client-side socket comes out in server mode and carries client auth.
			f.setUseClientMode(false);
			try (SSLSocket s = (SSLSocket) f.createSocket(LOOPBACK, ss.getLocalPort())) {
				assertFalse(s.getUseClientMode());
				assertTrue(s.getNeedClientAuth());
			}
		}
		f = keyStoreFactory();
		f.setNeedClientAuth(true);
		// With client mode on, the server socket is made in client mode and the need-client-auth
		// setting is not applied to it.
		f.setUseClientMode(true);
		try (SSLServerSocket ss = (SSLServerSocket) f.createServerSocket(0, 1, LOOPBACK)) {
			assertTrue(ss.getUseClientMode());
			assertFalse(ss.getNeedClientAuth(), "client mode ignores client auth");
		}
	}

	@Test
	void factoryErrors() throws Exception {
		// Upper-case "KMO" is rejected, although "kmo" is accepted further down.
		assertThrows(IllegalArgumentException.class, () -> SSLFactory.getInstance("KMO"));
		KeyStoreSSLFactory f = (KeyStoreSSLFactory) SSLFactory.getInstance("keystore");
		// setKey before any store is loaded is a state error, not an initialization error.
		assertThrows(IllegalStateException.class, () -> f.setKey("shim", PWD));
		assertThrows(SSLInitializationException.class, () -> f.setKeyStore(store, "wrong".toCharArray()));
		assertThrows(SSLInitializationException.class, () -> f.setKeyStore(store + ".missing", PWD));
		f.setKeyStore(store, PWD);
		// With a store loaded but no key chosen there is no SSL context yet, so socket creation
		// fails.
		assertThrows(IllegalStateException.class, () -> f.createServerSocket(0), "no context before setKey");
		// A wrong key password fails at setKey, after the store itself loaded.
		assertThrows(SSLInitializationException.class, () -> f.setKey("shim", "wrong".toCharArray()));
	}

	@Test
	void kmoFactorySocketsOnTheStandIn() throws Exception {
		KmoSSLFactory f = (KmoSSLFactory) SSLFactory.getInstance("kmo");
		assertInstanceOf(NSSLKmoFactory.class, f);
		// A KMO factory cannot make sockets until setKmo has named the key material object.
		assertThrows(IllegalStateException.class, () -> f.createServerSocket(0), "no KMO named");
		f.setKmo("SSL CertificateDNS");
		f.setNeedClientAuth(true);
		try (SSLServerSocket ss = (SSLServerSocket) f.createServerSocket(0, 1, LOOPBACK)) {
			assertTrue(ss.getNeedClientAuth());
			// Made from a host string with client mode left at its default: the socket is in
			// client mode and client auth is not applied to it.
			try (SSLSocket s = (SSLSocket) f.createSocket("127.0.0.1", ss.getLocalPort())) {
				assertTrue(s.getUseClientMode());
				assertFalse(s.getNeedClientAuth(), "client auth only with server mode");
			}
			// Switching client mode off makes later sockets server-mode, and those do carry client
			// auth.
			f.setUseClientMode(false);
			try (SSLSocket s = (SSLSocket) f.createSocket(LOOPBACK, ss.getLocalPort())) {
				assertFalse(s.getUseClientMode());
				assertTrue(s.getNeedClientAuth());
			}
		}
	}
}
