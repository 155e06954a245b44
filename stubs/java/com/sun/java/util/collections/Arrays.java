// Stand-in for the JDK 1.1 collections backport: the two statics the engine calls, on java.util.Arrays.
package com.sun.java.util.collections;

public class Arrays
{
	public static void sort(Object[] a, Comparator c) {java.util.Arrays.sort(a, c);}

	public static boolean equals(byte[] a, byte[] b) {return java.util.Arrays.equals(a, b);}
}
