package com.novell.nds.dirxml.driver.ssl.nssl;

import com.novell.nds.dirxml.driver.ssl.KmoSSLFactory;
import com.novell.nds.dirxml.driver.ssl.SSLInitializationException;
import com.novell.service.security.net.nssl.SecureServerSocketFactory;
import com.novell.service.security.net.nssl.SecureSocketFactory;
import com.novell.service.security.net.spi.SecureSocketProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * SSLFactory implementation using the Novell Secure Socket Layer 
 * implementation and Certificate Management.
 *
 */
public class NSSLKmoFactory extends KmoSSLFactory
{
   /**
    * setKmo must be called before any create method. Otherwise they throw IllegalStateException.
    */
   public NSSLKmoFactory()
   {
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
      // Initialize the SecureServerSocketFactory.
      initServerSocketFactory();
      
      // This overload passes backlog 0 and no bind address. The other server overloads differ only
      // in those arguments.
      return this.serverSocketFactory.create(port, 0, null, this.getServerSocketProperties());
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
      // Initialize the SecureServerSocketFactory.
      initServerSocketFactory();
      
      return this.serverSocketFactory.create(port, backlog, null, this.getServerSocketProperties());
   }
   
   /**
    * Creates a new server socket for secure communication.
    * 
    * @param port - the port on which the server socket listens
    * @param backlog - the number of new connections to queue up
    *                  waiting to be accept()ed
    * @param host - the nic to which the server socket binds
    * @return - the server socket
    * @exception java.io.IOException - if the server socket cannot be created
    *                                  for some reason
    */
   public ServerSocket createServerSocket (final int port, 
                                           final int backlog, 
                                           final InetAddress host) throws IOException
   {
      // Initialize the SecureServerSocketFactory.
      initServerSocketFactory();
      
      return this.serverSocketFactory.create(port, backlog, host, this.getServerSocketProperties());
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
      // Initialize the SecureSocketFactory.
      initSocketFactory();

      // The name is resolved before the secure factory is called, so an unknown host throws
      // UnknownHostException here. A null host resolves to the loopback address.
      return this.socketFactory.create(InetAddress.getByName(host), port, null, 0, this.getSocketProperties());
   }
   
   /**
    * Creates a new socket for communicating with the specified host.
    * 
    * @param host - the host name
    * @param port - the host port to which the socket will attempt to bind
    * @param clientAddress - the local address to bind to
    * @param clientPort - the local port to bind to
    * @return - the socket
    * @exception java.io.IOException - if the socket cannot be created
    */
   public Socket createSocket (final String host, 
                               final int port, 
                               final InetAddress clientAddress, 
                               final int clientPort) throws IOException,
                                                     java.net.UnknownHostException
   {
      // Initialize the SecureSocketFactory.
      initSocketFactory();
     
      return this.socketFactory.create(InetAddress.getByName(host), port, clientAddress, clientPort, this.getSocketProperties());
   }
   
   /**
    * Creates a new socket for communicating with the specified host.
    * 
    * @param host - the host address
    * @param port - the host port to which the socket will attempt to bind
    * @return - the socket
    * @exception java.io.IOException - if the socket cannot be created
    */
   public Socket createSocket (final InetAddress host, 
                               final int port) throws IOException
   {
      // Initialize the SecureSocketFactory.
      initSocketFactory();

      return this.socketFactory.create(host, port, null, 0, this.getSocketProperties());
   }
   
   /**
    * Creates a new socket for communicating with the specified host.
    * 
    * @param host - the host address
    * @param port - the host port to which the socket will attempt to bind
    * @param clientAddress - the local address to bind to
    * @param clientPort - the local port to bind to
    * @return - the socket
    * @exception java.io.IOException - if the socket cannot be created
    */
   public Socket createSocket (final InetAddress host, 
                               final int port, 
                               final InetAddress clientAddress, 
                               final int clientPort) throws IOException
   {
      // Initialize the SecureSocketFactory.
      initSocketFactory();
     
      return this.socketFactory.create(host, port, clientAddress, clientPort, this.getSocketProperties());
   }
   
   /**
    * Built anew for every server socket, so a later setKmo reaches sockets created afterwards.
    */
   private SecureSocketProperties getServerSocketProperties()
   {
      SecureSocketProperties properties = this.serverSocketFactory.getDefaultProperties();
      properties.put("nssl.keystore", this.kmoName);
      
      // Same rule as the JSSE factory: only TRUE puts a server socket into client mode.
      if (useClientMode == TRUE)
      {
         // set client mode on server socket (indicating that this socket will
         // only act as a client)
         properties.put("nssl.use_client_mode", "true");
      }
      
      // Client authentication is requested only when the server socket keeps its server role.
      if (useClientMode != TRUE && needClientAuth == TRUE)
      {
         // set need client auth on server socket
         properties.put("nssl.need_client_auth", "true");
      }
      
      return properties;
   }
   
   /**
    * Built anew for every client socket, with the current kmoName as the keystore.
    */
   private SecureSocketProperties getSocketProperties()
   {
      SecureSocketProperties properties = this.socketFactory.getDefaultProperties();
      properties.put("nssl.keystore", this.kmoName);
      
      // Only FALSE turns a client socket into the server side; other values leave the
      // library default.
      if (useClientMode == FALSE)
      {
         // set server mode on socket (indicating that this socket will
         // only act as a server)
         properties.put("nssl.use_client_mode", "false");
      }
      
      // Client authentication is set only together with server mode.
      if (useClientMode == FALSE && needClientAuth == TRUE)
      {
         // set need client auth on socket
         properties.put("nssl.need_client_auth", "true");
      }
      
      return properties;
   }
   
   /**
    * Creates the server SecureServerSocketFactory.
    */
   private void initServerSocketFactory()
   {
      // Checked on every call, not just the first, so a later setKmo(null) makes creation fail
      // again.
      if (this.kmoName == null)
      {
         throw new IllegalStateException("KMO name not initialized");
      }
      // Created once and reused. The key store is not bound here; it is supplied per socket
      // through the properties.
      if (this.serverSocketFactory == null)
      {
         this.serverSocketFactory = new SecureServerSocketFactory();
      }
   }
   
   /**
    * Creates a client SecureSocketFactory.
    */
   private void initSocketFactory()
   {
      if (this.kmoName == null)
      {
         throw new IllegalStateException("KMO name not initialized");
      }
      if (this.socketFactory == null)
      {
         this.socketFactory = new SecureSocketFactory();
      }
   }

   // --- Begin SSLFactory methods ---
   /**
    * Sets the KMO handle used to store the certificates and keys.
    * 
    * @param kmo - the name of the kmo which contains desired certificates/key
    */
   public void setKmo(final String kmo) throws SSLInitializationException 
   {
      // No check is done here. A null name is accepted and only rejected when a socket is created.
      this.kmoName = kmo;
   }
   // --- End SSLFactory methods ---

   private String kmoName;
   private SecureSocketFactory socketFactory;
   private SecureServerSocketFactory serverSocketFactory;
}
