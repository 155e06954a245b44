package com.novell.nds.dirxml.driver.ssl.jsse;

import com.novell.nds.dirxml.driver.ssl.KeyStoreSSLFactory;
import com.novell.nds.dirxml.driver.ssl.SSLInitializationException;
import com.novell.nds.dirxml.driver.ssl.SecureRandomFactory;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Implements the KeyStoreSSLFactory interface using the JSSE classes.<p>
 *
 */
public class JSSEFactory extends KeyStoreSSLFactory
{
   /**
    * Runs once when the class loads, so the provider is registered before setKey asks for the
    * "SunX509" and "SSL" instances. Security.addProvider ignores a provider that is already
    * installed.
    */
   static
   {
      // Register the com.sun.net.ssl.internal.ssl SSL Provider.
      Security.addProvider(new Provider());
   }
   
   /**
    * Sets the KeyStore used to store the certificates and keys.
    * 
    * @param keyFileName - the file path and name of the keystore
    * @param keyFilePassword - the keystore passord (supplied during creation)
    * @exception SSLInitializationException - if there are any errors resulting af loading the keystore
    */
   public void setKeyStore(final String keyFileName, 
                           final char[] keyFilePassword) throws SSLInitializationException 
   {
      try
      {
         // Java keystores are always based on type "JKS".
         // An example of another keystore type - "PKCS12".
         keystore = KeyStore.getInstance("JKS");
         // A missing file, a corrupt file and a wrong keystore password all surface here as
         // IOException and are reported the same way.
         keystore.load(new FileInputStream(keyFileName), keyFilePassword);
      }
      catch (GeneralSecurityException e)
      {
         // Only the class name and message of the cause are kept. Its stack trace is not carried
         // into SSLInitializationException.
         throw new SSLInitializationException(e.toString());
      }
      catch (IOException e)
      {
         throw new SSLInitializationException(e.toString());
      }
   }
   
   /**
    * Sets the key used to generate client certificates.
    * 
    * @param keyAlias - the alias name used to reference the key
    * @param pwd - the password for the key (null if no key password)
    * @exception SSLInitializationException - when the factory is unable to initialize the key
    */
   public void setKey (final String keyAlias,
                       final char[] pwd) throws SSLInitializationException
   {
      // setKeyStore must succeed first. This is reported as an unchecked IllegalStateException,
      // not as SSLInitializationException.
      if (keystore == null)
      {
         throw new IllegalStateException("KeyStore has not been initialized");
      }
      
      try
      {
         // Initialize the TrustManagerFactory
         // for server sockets this will contain a list of trusted clients
         // for client sockets this will contain a list of trusted servers
         TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance("SunX509");
         // Trusted certificates come from the same keystore as this side's own key, so one file
         // holds both.
         trustManagerFactory.init(keystore);
         
         // Initialize the KeyManagerFactory only if the key password is not null
         KeyManagerFactory keyManagerFactory = null;
         // With a null key password no key managers are built, and null is handed to
         // SSLContext.init. The provider then falls back to its default key managers, so this side
         // has no key from the keystore to present.
         if (pwd != null)
         {
            keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keystore, pwd);
         }

         // Initialize the SSL provider
         sslContext = SSLContext.getInstance("SSL");
         // A context built here reaches later sockets only if no socket factory has been cached
         // yet. initServerSocketFactory and initSocketFactory take a factory from sslContext only
         // while their field is null.
         sslContext.init((keyManagerFactory == null)? null : keyManagerFactory.getKeyManagers(), 
                         trustManagerFactory.getTrustManagers(),
                         SecureRandomFactory.getSecureRandom());

      }
      catch (GeneralSecurityException e)
      {
         throw new SSLInitializationException(e.toString());
      }
   }
   
   /**
    * Creates a new server socket for secure communication.
    * 
    * @param port - the port on which the server socket listens
    * @return - the server socket
    * @exception java.io.IOException - if the server socket cannot be created for some reason
    */
   public ServerSocket createServerSocket (final int port) throws IOException
   {
      // Wait until call to createServerSocket to initialize the 
      // SSLServerSocketFactory.
      initServerSocketFactory();
      // The server socket is configured before it is returned, so mode and client-auth settings
      // are in place before any accept and handshake.
      SSLServerSocket ss =
         (SSLServerSocket) serverSocketFactory.createServerSocket(port);
      configureServerSocket(ss);
      return ss;
   }
   
   /**
    * Creates a new server socket for secure communication.
    * 
    * @param port - the port on which the server socket listens
    * @param backlog - the number of new connections to queue up waiting to
    *                  be accept()ed
    * @return - the server socket
    * @exception java.io.IOException - if the server socket cannot be created for some reason
    */
   public ServerSocket createServerSocket (final int port, 
                                           final int backlog) throws IOException
   {
      // Wait until call to createServerSocket to initialize the 
      // SSLServerSocketFactory.
      initServerSocketFactory();
      SSLServerSocket ss =
         (SSLServerSocket) serverSocketFactory.createServerSocket(port, backlog);
      configureServerSocket(ss);
      return ss;
   }
   
   /**
    * Creates a new server socket for secure communication.
    * 
    * @param port - the port on which the server socket listens
    * @param backlog - the number of new connections to queue up
    *                  waiting to be accept()ed
    * @param bindAddress - the nic to which the server socket binds
    * @return - the server socket
    * @exception java.io.IOException - if the server socket cannot be created
    *                                  for some reason
    */
   public ServerSocket createServerSocket (final int port, 
                                           final int backlog, 
                                           final InetAddress bindAddress) throws IOException
   {
      // Wait until call to createServerSocket to initialize the 
      // SSLServerSocketFactory.
      initServerSocketFactory();
      SSLServerSocket ss =
         (SSLServerSocket) serverSocketFactory.createServerSocket(port, 
                                                                  backlog,
                                                                  bindAddress);
      configureServerSocket(ss);
      return ss;
   }
   
   /**
    * Creates a new socket for communicating with the specified host.
    * 
    * @param address - the host address
    * @param port - the host port to which the socket will attempt to bind
    * @return - the socket
    * @exception java.io.IOException - if the socket cannot be created
    */
   public Socket createSocket (final InetAddress address, 
                               final int port) throws IOException
   {
      // Throws IllegalStateException if setKey has not yet built the SSL context.
      initSocketFactory();
      // The socket returned here is already connected. Mode is still set in time because the
      // handshake only starts on first I/O or on startHandshake.
      SSLSocket s =
         (SSLSocket) socketFactory.createSocket(address, port);
      configureSocket(s);
      return s;
   }
   
   /**
    * Creates a new socket for communicating with the specified host.
    * 
    * @param address - the host address
    * @param port - the host port to which the socket will attempt to bind
    * @param clientAddress - the client address to bind to
    * @param clientPort - the client port to bind to
    * @return - the socket
    * @exception java.io.IOException - if the socket cannot be created
    */
   public Socket createSocket (final InetAddress address, 
                               final int port,
                               final InetAddress clientAddress, 
                               final int clientPort) throws IOException
   {
      initSocketFactory();
      SSLSocket s =
         (SSLSocket) socketFactory.createSocket(address,
                                                port,
                                                clientAddress,
                                                clientPort);
      configureSocket(s);
      return s;
   }
   
   /**
    * Creates a new socket for communicating with the specified host.
    * 
    * @param host - the host name
    * @param port - the host port to which the socket will attempt to bind
    * @return - the socket
    * @exception java.io.IOException - if the socket cannot be created
    */
   public Socket createSocket (final String host, 
                               final int port) throws IOException,
                                                      java.net.UnknownHostException
   {
      initSocketFactory();
      SSLSocket s =
         (SSLSocket) socketFactory.createSocket(host, port);
      configureSocket(s);
      return s;
   }
   
   /**
    * Creates a new socket for communicating with the specified host.
    * 
    * @param host - the host name
    * @param port - the host port to which the socket will attempt to bind
    * @param clientAddress - the client address to bind to
    * @param clientPort - the client port to bind to
    * @return - the socket
    * @exception java.io.IOException - if the socket cannot be created
    */
   public Socket createSocket (final String host, 
                               final int port,
                               final InetAddress clientAddress, 
                               final int clientPort) throws IOException,
                                                            java.net.UnknownHostException
   {
      initSocketFactory();
      SSLSocket s =
         (SSLSocket) socketFactory.createSocket(host,
                                                port,
                                                clientAddress,
                                                clientPort);
      configureSocket(s);
      return s;
   }
   
   /**
    * Creates the server SSL Socket Factory using the SSL context.
    */
   private void initServerSocketFactory()
   {
      // Built on the first create call and then reused. It keeps whatever context sslContext held
      // at that moment.
      if (serverSocketFactory == null)
      {
         if (sslContext == null)
         {
            throw new IllegalStateException("SSLContext not initialized");
         }
         serverSocketFactory = sslContext.getServerSocketFactory();
      }
   }
   
   /**
    * Creates a client SSL Socket Factory using the SSL context.
    */
   private void initSocketFactory()
   {
      if (socketFactory == null)
      {
         if (sslContext == null)
         {
            throw new IllegalStateException("SSLContext not initialized");
         }
         socketFactory = sslContext.getSocketFactory();
      }
   }
   
   /**
    * Ensures the server socket conforms to the parameters defined.
    * @param sslSocket
    */
   private void configureServerSocket (SSLServerSocket sslSocket)
   {
      // Server sockets default to server mode. Only TRUE switches them to client mode; any
      // other value leaves the default.
      if (useClientMode == TRUE)
      {
         // set client mode on server socket (indicating that this socket will
         // only act as a client)
         sslSocket.setUseClientMode(true);
      }

      // Client authentication is requested only when the socket keeps its server role. In client
      // mode needClientAuth is ignored.
      if (useClientMode != TRUE && needClientAuth == TRUE)
      {
         // set need client auth on server socket
         sslSocket.setNeedClientAuth(true);
      }
   }
   
   /**
    * Ensures the socket conforms to the parameters defined.
    * @param sslSocket
    */
   private void configureSocket (SSLSocket sslSocket)
   {
      // Client sockets default to client mode. Only FALSE switches them to the server side
      // of the handshake; any other value leaves the default.
      if (useClientMode == FALSE)
      {
         // set server mode on socket (indicates that this socket will only act
         // as a server)
         sslSocket.setUseClientMode(false);
      }

      // Client authentication applies only to the server side, so it is set only together with
      // server mode.
      if (useClientMode == FALSE && needClientAuth == TRUE)
      {
         // set need client auth on socket
         sslSocket.setNeedClientAuth(true);
      }
   }
   
   private KeyStore keystore = null;            // Java Secure KeyStore
   /**
    * Stays null until setKey completes. Every create call fails with IllegalStateException until
    * then.
    */
   private SSLContext sslContext = null;
   /**
    * Cached on first use by initServerSocketFactory and never reset.
    */
   private SSLServerSocketFactory serverSocketFactory = null;
   /**
    * Cached on first use by initSocketFactory and never reset.
    */
   private SSLSocketFactory socketFactory = null;
}
