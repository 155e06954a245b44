// Stand-in for the JDK 1.1 collections backport: java.util.Set with this package's iterator().
package com.sun.java.util.collections;

public interface Set extends Collection, java.util.Set
{
}
