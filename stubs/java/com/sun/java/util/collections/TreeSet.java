// Stand-in for the JDK 1.1 collections backport: java.util.TreeSet whose iterator() gives this package's Iterator.
package com.sun.java.util.collections;

public class TreeSet extends java.util.TreeSet implements Set
{
	public TreeSet(Comparator c) {super(c);}

	public Iterator iterator() {return Views.iterator(super.iterator());}
}
