// Stand-in for the JDK 1.1 collections backport: java.util.LinkedList whose iterator() gives this package's Iterator.
package com.sun.java.util.collections;

public class LinkedList extends java.util.LinkedList implements List
{
	public Iterator iterator() {return Views.iterator(super.iterator());}
}
