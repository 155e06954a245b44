package com.novell.nds.dirxml.engine;

import java.util.Hashtable;

/*
** A class for managing thread specific variables.
**
** This class is for use by anyone that has global variables that must be thread
** specific. This happens when more than one thread is within the same code, but
** the variables, rather than being local to the thread, are global to the code.
**
** An example of a case where this is useful is when formatting the the current
** time and using the SimpleDateFormat class. When doing this in one thread, the
** date is formatted and ready for output, but if in the same class another
** thread calls the object to parse a date, the state of the object changes as a
** result of calling the parse method.
*/
public abstract class ThreadVars {
    /**
     * Maps each Thread to its own Hashtable of variables. An entry keeps its Thread referenced
     * until removeAll or clear drops it.
     */
    static Hashtable threadTable = new Hashtable();


    /**
     * Drops the variables of every thread, not just the caller's.
     */
    public static synchronized void clear() {
        threadTable.clear();
    }


    public static synchronized Object get(Object key) {
        return get(Thread.currentThread(), key);
    }

    public static synchronized Object get(Thread thread, Object key) {
        // Return the variable stored for the key in the specified thread, or
        // null if none.
        Object value = null;
        // A thread that never stored anything has no inner table, so this returns null, as it does
        // for a missing key.
        Hashtable table = (Hashtable)threadTable.get(thread);
        if (table != null) {
            value = table.get(key);
        }
        return value;
    }


    public static synchronized Object put(Object key, Object obj) {
        return put(Thread.currentThread(), key, obj);
    }

    public synchronized static Object put(Thread thread, Object key, Object obj) {
        // Store the specified object in the specified thread and returns the
        // previously stored object or null if none.
        // If then object is null then call remove for the thread and key.
        Object o;

        // Hashtable rejects null values, so storing null becomes a remove, and the removed value
        // is returned as the previous one.
        if (obj == null) {
            o = remove(thread, key);
        } else {
            Hashtable table = (Hashtable)threadTable.get(thread);
            // The per-thread table is created lazily on the first non-null put for that thread.
            if (table == null) {
                table = new Hashtable();
                threadTable.put(thread, table);
            }
            o = table.put(key, obj);
        }

        return o;
    }


    public static synchronized Object remove(Object key) {
        return remove(Thread.currentThread(), key);
    }

    public static synchronized Object remove(Thread thread, Object key) {
        // Remove a variable and return its value.
        Object value = null;
        Hashtable table = (Hashtable)threadTable.get(thread);
        if (table != null) {
            value = table.remove(key);
        }

        return value;
    }


    public static synchronized void removeAll() {
        removeAll(Thread.currentThread());
    }

    /**
     * Discards the thread's whole table; later gets for that thread return null until something is
     * put again.
     */
    public static synchronized void removeAll(Thread thread) {
        threadTable.remove(thread);
    }
}
