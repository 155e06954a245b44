// Stand-in for the directory's secure server socket factory, on JSSE. As in SecureSocketFactory, the
// JVM's default SSL context takes the place of the key material object named by "nssl.keystore".
package com.novell.service.security.net.nssl;

import com.novell.service.security.net.spi.SecureSocketProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SecureServerSocketFactory
{
	private final SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();

	/** A fresh set for each server socket. */
	public SecureSocketProperties getDefaultProperties() {return new SecureSocketProperties();}

	public ServerSocket create(int port, int backlog, InetAddress bindAddr, SecureSocketProperties p)
		throws IOException {
		SSLServerSocket s = (SSLServerSocket) factory.createServerSocket(port, backlog, bindAddr);
		if ("true".equals(p.getProperty("nssl.use_client_mode"))) {s.setUseClientMode(true);}
		if ("true".equals(p.getProperty("nssl.need_client_auth"))) {s.setNeedClientAuth(true);}
		return s;
	}
}
