// Stand-in for the JDK 1.1 collections backport: java.util.TreeMap whose values() gives this package's Collection.
package com.sun.java.util.collections;

public class TreeMap extends java.util.TreeMap implements Map
{
	public TreeMap() {}

	public TreeMap(Comparator c) {super(c);}

	public Collection values() {return new Views.CollectionView(super.values());}
}
