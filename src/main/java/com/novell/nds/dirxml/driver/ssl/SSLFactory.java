package com.novell.nds.dirxml.driver.ssl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Factory for SSL server and client sockets. Concrete implementations
 * are loaded by class name, so the SSL-specific classes are only needed
 * when a factory of that type is requested.
 */
public abstract class SSLFactory {
    /**
     * Boolean to be passed into setUseClientMode call
     */
    protected int useClientMode = DEFAULT;

    /**
     * Boolean to be passed into setNeedClientAuth call
     */
    protected int needClientAuth = DEFAULT;

    /**
     * Tri-state flag values. DEFAULT means the setter was never called, as distinct from an
     * explicit FALSE.
     */
    protected static final int FALSE = 0;
    protected static final int TRUE = 1;
    protected static final int DEFAULT = 2;

    /**
     * Creates and returns a new server socket.
     *
     * @param port the port number
     * @return the ServerSocket
     */
    public abstract ServerSocket createServerSocket(int port)
        throws IOException;

    /**
     * Creates and returns a new server socket.
     *
     * @param port the port number
     * @param backlog how many connections are queued
     * @return the ServerSocket
     */
    public abstract ServerSocket createServerSocket(int port, int backlog)
        throws IOException;

    /**
     * Create a socket bound to the specified port.
     *
     * @param port   the port
     * @param backlog how many connections are queued
     * @param listenAddress the address on the current machine
     *
     * @exception IOException    if the socket cannot be created
     * @return socket a socket bound to the specified port
     * @see java.net.ServerSocket
     */
    public abstract ServerSocket createServerSocket(
        int port, int backlog, InetAddress listenAddress)
            throws IOException;

    /**
     * Create a socket.
     *
     * @param host  the server host
     * @param port  the server port
     *
     * @exception IOException if an I/O error occurs during socket
     * creation
     * @exception UnknownHostException if the host name is invalid
     * @return socket a socket connected to the host and port
     * @see java.net.Socket
     */
    public abstract Socket createSocket(String host, int port)
        throws IOException, UnknownHostException;
    
    /**
     * Create a socket.
     *
     * @param host  the server host
     * @param port  the server port
     * @param clientAddr the client host
     * @param clientPort the client port
     *
     * @exception IOException if an I/O error occurs during socket
     * creation
     * @exception UnknownHostException if the host name is invalid
     * @return socket a socket connected to the host, port, and client
     * information 
     * @see java.net.Socket
     */
    public abstract Socket createSocket(String host, int port, 
        InetAddress clientAddr, int clientPort)
        throws IOException, UnknownHostException;

    /**
     * Create a socket.
     *
     * @param host  the server host
     * @param port  the server port
     *
     * @exception IOException if an I/O error occurs during socket
     * creation
     * @return socket a socket connected to the host and port
     * @see java.net.Socket
     */
    public abstract Socket createSocket(InetAddress host, int port)
        throws IOException;
    
    /**
     * Create a socket.
     *
     * @param address the server host
     * @param port  the server port
     * @param clientAddr the client host
     * @param clientPort the client port
     *
     * @exception IOException if an I/O error occurs during socket
     * creation
     * @return socket a socket connected to the host, port, and client
     * information 
     * @see java.net.Socket
     */
    public abstract Socket createSocket(
        InetAddress address, int port, InetAddress clientAddr, int clientPort)
        throws IOException;

    /**
     * Get an instance of a particular type of SSLFactory
     */
    public static SSLFactory getInstance(String type)
        throws IllegalArgumentException, SSLInitializationException
    {
        String className;

        // The comparison is case-sensitive, and a null type throws NullPointerException rather
        // than IllegalArgumentException.
        if (type.equals("kmo")) {
            className = "com.novell.nds.dirxml.driver.ssl.nssl.NSSLKmoFactory";
        }
        else if (type.equals("keystore")) {
            className =
                "com.novell.nds.dirxml.driver.ssl.jsse.JSSEFactory";
        }
        else {
            throw new IllegalArgumentException(
                "Invalid type string passed to SSLFactory.getInstance()");
        }

        try {
            // Reflection keeps the implementation class out of the linkage until its type is
            // requested. The class needs an accessible no-argument constructor, and a class that
            // is not an SSLFactory throws an uncaught ClassCastException.
            return (SSLFactory)Class.forName(className)
                .getDeclaredConstructor().newInstance();
        }
        catch (ClassNotFoundException e) {
            // A class absent from the classpath becomes a checked exception naming it.
            throw new SSLInitializationException(
                "Unable to find '" + className + "' SSL factory class");
        }
        catch (NoSuchMethodException e) {
            // The class has no no-argument constructor.
            throw new SSLInitializationException(
                "Unable to construct '" + className + "' SSL factory");
        }
        catch (InstantiationException e) {
            // Thrown when the class is abstract or an interface.
            throw new SSLInitializationException(
                "Exception while constructing '" + className +
                "' SSL factory: " + e.toString());
        }
        catch (IllegalAccessException e) {
            throw new SSLInitializationException(
                "Exception while constructing '" + className +
                "' SSL factory: " + e.toString());
        }
        catch (InvocationTargetException e) {
            // This wraps whatever the constructor threw; e.toString() names only the wrapper.
            throw new SSLInitializationException(
                "Exception while constructing '" + className +
                "' SSL factory: " + e.toString());
        }
        catch (ExceptionInInitializerError e) {
            // Class.forName runs static initializers, so a failure there arrives here as an Error
            // and is converted to the checked exception.
            throw new SSLInitializationException(
                "Exception while constructing '" + className +
                "' SSL factory: " + e.toString());
        }
        catch (SecurityException e) {
            // This message, unlike the others, does not include the class name.
            throw new SSLInitializationException(
                "Security Exception while trying to construct SSL factory class");
        }
    }

    /**
     * Sets the 'need client auth' flag
     *
     * @param need 'true' if the factory should perform SSL client
     *	      authentication
     */
    public void setNeedClientAuth(boolean need) {
        // The setters only ever store TRUE or FALSE, so DEFAULT cannot be restored once either
        // setter is called.
        needClientAuth = (need ? TRUE : FALSE);
    }

    /**
     * Sets the 'use client mode' flag
     *
     * @param use  'true' if the sockets produced by this factory
     *	      shall go into SSL client mode
     */
    public void setUseClientMode(boolean use) {
        useClientMode = (use ? TRUE : FALSE);
    }
}
