/*
 * Builds a filter of allowed classes, each with a ClassFilter of allowed attributes, from
 * allow-class and allow-attr elements. passClass and getClassFilter then look up class names in
 * that map. Lookups ignore case only when the filter is built from an element; the no-argument
 * constructor uses a case-sensitive, empty HashMap.
 */
package com.novell.nds.dirxml.driver;

import com.sun.java.util.collections.Comparator;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Map;
import com.sun.java.util.collections.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DriverFilter
{
	private Map classMap;
	private static String ALLOW_CLASS = "allow-class";
	private static String CLASS_NAME = "class-name";
	private static String ALLOW_ATTR = "allow-attr";
	private static String ATTR_NAME = "attr-name";

	static Comparator noCaseComparator = new NoCaseComparator();

	public DriverFilter() {classMap = new HashMap();}

	public DriverFilter(Element element) {
		classMap = new TreeMap(noCaseComparator);
		// getElementsByTagName returns descendants at any depth. A repeated class name replaces
		// the earlier ClassFilter, so that entry's attributes are lost.
		NodeList classList = element.getElementsByTagName(ALLOW_CLASS);
		int i = 0;
		Element classElement;
		// NodeList.item returns null past the last index, which ends the loop.
		while ((classElement = (Element) classList.item(i++)) != null) {
			String className = classElement.getAttribute(CLASS_NAME);
			ClassFilter classFilter = new ClassFilter();
			classMap.put(className, classFilter);
			// Attributes are searched only beneath this allow-class element.
			NodeList attrList = classElement.getElementsByTagName(ALLOW_ATTR);
			int j = 0;
			Element attrElement;
			while ((attrElement = (Element) attrList.item(j++)) != null) {
				String attrName = attrElement.getAttribute(ATTR_NAME);
				classFilter.addAttribute(attrName);
			}
		}
	}

	public ClassFilter getClassFilter(String className) {
		return (ClassFilter) classMap.get(className);
	}

	/**
	 * True only when the class has a filter entry, even one with no attributes.
	 */
	public boolean passClass(String className) {
		ClassFilter classFilter = getClassFilter(className);
		if (classFilter == null) return false;
		return true;
	}

	static class NoCaseComparator implements Comparator
	{
		/**
		 * Characters are lowercased only where they differ, and the first differing pair decides.
		 * When one string is a prefix of the other, the shorter sorts first: "ab" against "ABC"
		 * returns 2 - 3 = -1, while "User" against "user" returns 0.
		 */
		public int compare(Object o1, Object o2) {
			String s1 = (String) o1;
			String s2 = (String) o2;
			int n1 = s1.length();
			int n2 = s2.length();
			int min = Math.min(n1, n2);
			for (int i = 0; i < min; i++) {
				int c1 = s1.charAt(i);
				int c2 = s2.charAt(i);
				if (c1 != c2) {
					c1 = Character.toLowerCase((char) c1);
					c2 = Character.toLowerCase((char) c2);
					if (c1 != c2) {
						return c1 - c2;
					}
				}
			}
			return n1 - n2;
		}

		/**
		 * Returns true only when both references are the same object.
		 */
		public boolean equals(Object obj1, Object obj2) {
			if (obj1 == obj2) return true;
			return false;
		}
	}
}
