// Stand-in for the JDK 1.1 collections backport: live views that hand java.util iterators,
// key sets and value collections back as this package's types.
package com.sun.java.util.collections;

class Views
{
	static Iterator iterator(final java.util.Iterator i) {
		return new Iterator() {
			public boolean hasNext() {return i.hasNext();}
			public Object next() {return i.next();}
			public void remove() {i.remove();}
		};
	}

	static class SetView extends java.util.AbstractSet implements Set
	{
		private final java.util.Set s;
		SetView(java.util.Set s) {this.s = s;}
		public Iterator iterator() {return Views.iterator(s.iterator());}
		public int size() {return s.size();}
	}

	static class CollectionView extends java.util.AbstractCollection implements Collection
	{
		private final java.util.Collection c;
		CollectionView(java.util.Collection c) {this.c = c;}
		public Iterator iterator() {return Views.iterator(c.iterator());}
		public int size() {return c.size();}
	}
}
