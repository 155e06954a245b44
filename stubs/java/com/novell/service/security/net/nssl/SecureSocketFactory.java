// Stand-in for the directory's secure client socket factory, on JSSE. The key material object named by
// "nssl.keystore" lives in the directory and cannot be read here: the JVM's default SSL context
// (javax.net.ssl.keyStore / trustStore) supplies keys and trust instead.
package com.novell.service.security.net.nssl;

import com.novell.service.security.net.spi.SecureSocketProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SecureSocketFactory
{
	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	/** A fresh set for each socket. */
	public SecureSocketProperties getDefaultProperties() {return new SecureSocketProperties();}

	public Socket create(InetAddress host, int port, InetAddress localAddr, int localPort,
		SecureSocketProperties p) throws IOException {
		SSLSocket s = (SSLSocket) factory.createSocket(host, port, localAddr, localPort);
		if ("false".equals(p.getProperty("nssl.use_client_mode"))) {s.setUseClientMode(false);}
		if ("true".equals(p.getProperty("nssl.need_client_auth"))) {s.setNeedClientAuth(true);}
		return s;
	}
}
