// Stand-in for the JDK 1.1 collections backport: the same as java.util.Map.
package com.sun.java.util.collections;

public interface Map extends java.util.Map
{
}
