// Stand-in for the JDK 1.1 collections backport: java.util.HashMap whose keySet() and values() give this package's types.
package com.sun.java.util.collections;

public class HashMap extends java.util.HashMap implements Map
{
	public HashMap() {}

	public HashMap(int initialCapacity) {super(initialCapacity);}

	public Set keySet() {return new Views.SetView(super.keySet());}

	public Collection values() {return new Views.CollectionView(super.values());}
}
