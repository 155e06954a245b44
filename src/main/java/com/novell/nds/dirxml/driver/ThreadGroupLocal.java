/*
 * Stores values per thread group rather than per thread, and lookups fall back through parent
 * groups. A thread can set a proxy group, which becomes its effective group in place of its real
 * one. The proxy is kept in a per-thread table keyed by Thread. The class is abstract with a
 * private constructor, so it is used only through its static methods. get, put, remove, removeAll
 * and cleanup synchronize on the class, while the proxy-group accessors do not.
 */
package com.novell.nds.dirxml.driver;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ThreadGroupLocal
{
	private static final String THREAD_PROXY_GROUP = "threadProxyGroup";

	/**
	 * Maps each ThreadGroup to a Hashtable of that group's own key/value pairs.
	 */
	private static Hashtable threadGroupTable = new Hashtable();

	/**
	 * Maps each Thread to its own Hashtable. In this class only the proxy group entry is stored
	 * there.
	 */
	private static Hashtable threadTable = new Hashtable();

	private ThreadGroupLocal() {}

	/**
	 * Drops the effective group's values, then the per-thread tables of threads whose real group
	 * is that group. Threads are gathered first and removed after the enumeration finishes.
	 */
	public static synchronized void cleanup() {
		removeAll();
		ThreadGroup tg = getEffectiveThreadGroup();
		Enumeration keys = threadTable.keys();
		Vector v = new Vector();
		while (keys.hasMoreElements()) {
			Thread t = (Thread) keys.nextElement();
			if (t.getThreadGroup() == tg) {v.addElement(t);}
		}
		for (int i = 0; i < v.size(); i++) {
			threadTable.remove(v.elementAt(i));
		}
	}

	/**
	 * Starts at the effective group and climbs through parents; the first non-null value wins. For
	 * example, a key put only in parent P is found by a thread in child C, unless C has its own
	 * value.
	 */
	public static synchronized Object get(Object key) {
		Object result = null;
		ThreadGroup tg = getEffectiveThreadGroup();
		while ((result == null) && (tg != null)) {
			Hashtable childHashtable = (Hashtable) threadGroupTable.get(tg);
			if (childHashtable != null) {result = childHashtable.get(key);}
			tg = tg.getParent();
		}
		return result;
	}

	private static ThreadGroup getEffectiveThreadGroup() {
		ThreadGroup result = (ThreadGroup) threadLocalGet(THREAD_PROXY_GROUP);
		if (result == null) {result = Thread.currentThread().getThreadGroup();}
		return result;
	}

	public static ThreadGroup getThreadProxyGroup() {
		return (ThreadGroup) threadLocalGet(THREAD_PROXY_GROUP);
	}

	/**
	 * A null value removes the key instead. Writes go only to the effective group's table, never
	 * to parents. The return value is the previous value in that table, or null.
	 */
	public static synchronized Object put(Object key, Object value) {
		if (value == null) {return remove(key);}
		Hashtable childHashtable = (Hashtable) threadGroupTable.get(getEffectiveThreadGroup());
		if (childHashtable == null) {
			childHashtable = new Hashtable();
			threadGroupTable.put(getEffectiveThreadGroup(), childHashtable);
		}
		return childHashtable.put(key, value);
	}

	public static synchronized Object remove(Object key) {
		Object result = null;
		Hashtable childHashtable = (Hashtable) threadGroupTable.get(getEffectiveThreadGroup());
		// Only the effective group's own entry is removed, so get may still find a parent's value
		// afterwards.
		if (childHashtable != null) {result = childHashtable.remove(key);}
		return result;
	}

	public static synchronized void removeAll() {threadGroupTable.remove(getEffectiveThreadGroup());}

	/**
	 * Passing null or the thread's own group clears the proxy. Every path returns the previous
	 * proxy, or null if none was set.
	 */
	public static ThreadGroup setThreadProxyGroup(ThreadGroup tg) {
		if ((tg == Thread.currentThread().getThreadGroup()) || (tg == null)) {
			ThreadGroup result = (ThreadGroup) threadLocalGet(THREAD_PROXY_GROUP);
			threadLocalRemove(THREAD_PROXY_GROUP);
			return result;
		}
		return (ThreadGroup) threadLocalPut(THREAD_PROXY_GROUP, tg);
	}

	/**
	 * These helpers always act on the calling thread's table.
	 */
	private static Object threadLocalGet(Object key) {
		Object result = null;
		Hashtable childHashtable = (Hashtable) threadTable.get(Thread.currentThread());
		if (childHashtable != null) {result = childHashtable.get(key);}
		return result;
	}

	private static Object threadLocalPut(Object key, Object value) {
		if (value == null) {return threadLocalRemove(key);}
		Hashtable childHashtable = (Hashtable) threadTable.get(Thread.currentThread());
		if (childHashtable == null) {
			childHashtable = new Hashtable();
			threadTable.put(Thread.currentThread(), childHashtable);
		}
		return childHashtable.put(key, value);
	}

	private static Object threadLocalRemove(Object key) {
		Object result = null;
		Hashtable childHashtable = (Hashtable) threadTable.get(Thread.currentThread());
		if (childHashtable != null) {result = childHashtable.remove(key);}
		return result;
	}
}
