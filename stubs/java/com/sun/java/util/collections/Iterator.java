// Stand-in for the JDK 1.1 collections backport: the same as java.util.Iterator.
package com.sun.java.util.collections;

public interface Iterator extends java.util.Iterator
{
}
