// Stand-in for the JDK 1.1 collections backport: java.util.HashSet whose iterator() gives this package's Iterator.
package com.sun.java.util.collections;

public class HashSet extends java.util.HashSet implements Set
{
	public Iterator iterator() {return Views.iterator(super.iterator());}
}
