// Stand-in for the JDK 1.1 collections backport: java.util.ArrayList whose iterator() gives this package's Iterator.
package com.sun.java.util.collections;

public class ArrayList extends java.util.ArrayList implements List
{
	public Iterator iterator() {return Views.iterator(super.iterator());}
}
