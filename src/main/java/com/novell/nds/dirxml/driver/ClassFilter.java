/*
 * Holds one class's allowed attribute names, matched case-insensitively through the shared
 * comparator.
 */
package com.novell.nds.dirxml.driver;

import com.sun.java.util.collections.Set;
import com.sun.java.util.collections.TreeSet;

public class ClassFilter
{
	private Set attributes = new TreeSet(DriverFilter.noCaseComparator);

	ClassFilter() {}

	void addAttribute(String attr) {attributes.add(attr);}

	public boolean passAttribute(String name) {return attributes.contains(name);}
}
