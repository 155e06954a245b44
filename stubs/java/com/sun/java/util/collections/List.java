// Stand-in for the JDK 1.1 collections backport: java.util.List with this package's iterator().
package com.sun.java.util.collections;

public interface List extends Collection, java.util.List
{
}
