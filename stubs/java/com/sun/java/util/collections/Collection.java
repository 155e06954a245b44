// Stand-in for the JDK 1.1 collections backport: java.util.Collection whose iterator() gives this package's Iterator.
package com.sun.java.util.collections;

public interface Collection extends java.util.Collection
{
	Iterator iterator();
}
