package com.novell.nds.dirxml.engine;

import java.util.Hashtable;

/**
	This class provides per-threadgroup storage. "Per-threadgroup storage" means
	that a variable stored here will be accessible to any thread within the current threadgroup,
	and also any thread within any of this group's descendent threadgroups.
	If a variable is not found in the current threadgroup,
	a search is made from the current threadgroup up to groupless thread.
*/

public abstract class ThreadGroupVars
{
	public final static String THREAD_PROXY_GROUP = "threadProxyGroup";

	/**
	 * Keyed by ThreadGroup. An entry stays until removeAll or clear runs, keeping its group
	 * reachable.
	 */
	static Hashtable threadGroupTable = new Hashtable();

	/**
		Removes all variables from all threadgroups.
	*/
	public static synchronized void clear()
	{
		threadGroupTable.clear();
	}

	/**
		Given an de/re-reference key, returns the value of that variable.
		If the variable is not found in the current threadgroup,
		a search is made from the current threadgroup up to groupless thread.
	*/
	public static synchronized Object get(Object key)
	{
		return get(getEffectiveThreadGroup(), key);
	}

	/**
		Given a threadgroup and a de/re-reference key, returns
		the value of the variable. If the variable is not found in the specified threadgroup,
		a search is made from the specified threadgroup up to groupless thread.
	*/
	public static synchronized Object get(ThreadGroup tg, Object key)
	{
		Object value = null;
		Hashtable ht = (Hashtable) threadGroupTable.get(tg);
		if (ht != null)
		{
			value = ht.get(key);
		}
		// Null values are never stored because put(null) removes the key, so null here always
		// means absent and the search moves to the parent.
		if (value == null)
		{
			ThreadGroup parentTG = tg.getParent();
			// The top group has no parent, which ends the recursion.
			if (parentTG != null)
			{
				value = get(parentTG, key);
			}
		}
		return value;
	}

	//------------------------------------------------------

	/**
		This method returns the threadgroup to be associated
		with the current thread. It looks to see if there is a
		threadProxyGroup variable defined, which will be used
		to override the actual current threadgroup.
	 */
	protected static ThreadGroup getEffectiveThreadGroup()
	{
		// A proxy group set for this thread replaces its real group, so the thread reads and
		// writes that group's variables.
		ThreadGroup tg = (ThreadGroup) ThreadVars.get(THREAD_PROXY_GROUP);
		if (tg == null)
		{
			tg = Thread.currentThread().getThreadGroup();
		}
		return tg;
	}

	//------------------------------------------------------

	/**
		This method returns the value of the currently set threadProxyGroup variable.
	 */
	public static ThreadGroup getThreadProxyGroup()
	{
		return (ThreadGroup) ThreadVars.get(THREAD_PROXY_GROUP);
	}

	//------------------------------------------------------

	/**
		Places a de/reference key and value into the current threadgroup.
	*/
	public static synchronized Object put(Object key, Object value)
	{
		return put(getEffectiveThreadGroup(), key, value);
	}

	/**
		Places a de/reference key and value into the specified threadgroup.
	*/
	public static synchronized Object put(ThreadGroup tg, Object key, Object value)
	{
		if (value == null)
		{
			// Removes the key from this group only; a value held by an ancestor then becomes
			// visible again.
			return remove(tg, key);
		}
		else
		{
			Hashtable ht = (Hashtable) threadGroupTable.get(tg);
			if (ht == null)
			{
				// Created on the first put for a group.
				ht = new Hashtable();
				threadGroupTable.put(tg, ht);
			}

			return ht.put(key, value);
		}
	}

	/**
		Removes the key and its value from the current threadgroup.
	*/
	public static synchronized Object remove(Object key)
	{
		return remove(getEffectiveThreadGroup(), key);
	}

	/**
		Removes the key and its value from the specified threadgroup.
	*/
	public static synchronized Object remove(ThreadGroup tg, Object key)
	{
		Hashtable ht = (Hashtable) threadGroupTable.get(tg);

		if (ht != null)
		{
			return ht.remove(key);
		}

		return null;
	}

	//------------------------------------------------------

	/**
		Removes all keys and their values from the current threadgroup AND
		then removes the threadgroup itself.
	*/
	public static synchronized void removeAll()
	{
		removeAll(getEffectiveThreadGroup());
	}

	/**
		Removes all keys and their values associated with the specified threadgroup AND
		then removes the threadgroup itself.
	*/
	public static synchronized void removeAll(ThreadGroup tg)
	{
		// Drops only this group's table; descendant groups keep their own tables.
		threadGroupTable.remove(tg);
	}

	//------------------------------------------------------

	/**
		<i>For internal use only.</i>
		Sets a threadgroup that will override the current thread group.
	 */
	public static ThreadGroup setThreadProxyGroup(ThreadGroup tg)
	{
		// The proxy is stored per thread, so it affects only the calling thread.
		return (ThreadGroup) ThreadVars.put(THREAD_PROXY_GROUP, tg);
	}
}
