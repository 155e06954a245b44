// Stand-in for the JDK 1.1 collections backport: the same as java.util.Comparator.
package com.sun.java.util.collections;

public interface Comparator extends java.util.Comparator
{
}
