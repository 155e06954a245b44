// Stand-in for the old JSSE provider class. The JDK now ships that provider as "SunJSSE", so this
// empty provider of the same name is ignored by Security.addProvider, which leaves the JDK's in place.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
	public Provider() {super("SunJSSE", "17", "stand-in; the JDK's SunJSSE does the work");}
}
