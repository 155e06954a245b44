// Stand-in for the old JSSE com.sun.net.ssl.SSLContext: a wrapper over javax.net.ssl.SSLContext.
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLContext
{
	private final javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context) {this.context = context;}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	/**
	 * Takes javax.net.ssl managers, whereas the old JSSE class took its own com.sun.net.ssl
	 * KeyManager and TrustManager types.
	 */
	public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
		context.init(km, tm, random);
	}

	public SSLServerSocketFactory getServerSocketFactory() {return context.getServerSocketFactory();}

	public SSLSocketFactory getSocketFactory() {return context.getSocketFactory();}
}
