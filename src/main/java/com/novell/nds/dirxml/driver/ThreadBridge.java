package com.novell.nds.dirxml.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs method calls on the thread blocked in open(), for callers on other threads. The monitor
 * lets only one call run at a time.
 */
public class ThreadBridge
{
	private boolean isOpen;
	private boolean isCalling;
	private Object remoteObject;
	private Method remoteMethod;
	private Object[] remoteArgs;
	private Object remoteResult;
	private Throwable remoteException;

	public synchronized Object call(Object object, Method method, Object[] args)
		throws InvocationTargetException, InterruptedException
	{
		// Callers take turns for the whole exchange, since wait releases the monitor.
		while (isCalling) {wait();}
		isCalling = true;
		remoteObject = object;
		remoteMethod = method;
		remoteArgs = args;
		remoteResult = null;
		remoteException = null;
		// notifyAll wakes the thread in open(), and wait releases the monitor until that thread has
		// stored a result or exception.
		notifyAll();
		try {
			while (remoteMethod != null) {wait();}
		} finally {
			// The monitor stays held until return, so the next caller cannot touch the result.
			isCalling = false;
			notifyAll();
		}
		if (remoteException != null) {
			Throwable t = remoteException;
			remoteException = null;
			// Exceptions other than InvocationTargetException, such as IllegalAccessException, are
			// wrapped so callers handle one type.
			if (!(t instanceof InvocationTargetException)) {t = new InvocationTargetException(t);}
			throw (InvocationTargetException) t;
		}
		Object result = remoteResult;
		remoteResult = null;
		return result;
	}

	public synchronized void close() {
		isOpen = false;
		notifyAll();
	}

	public synchronized void open() {
		isOpen = true;
		notifyAll();
		// open() blocks until close() and ignores interrupts.
		while (isOpen) {
			if (remoteMethod != null) {
				try {
					remoteResult = null;
					remoteException = null;
					remoteResult = remoteMethod.invoke(remoteObject, remoteArgs);
				} catch(Throwable t) {
					remoteException = t;
				}
				// Clearing the method marks the call done, so a later wakeup does not run it
				// again.
				remoteObject = null;
				remoteMethod = null;
				remoteArgs = null;
				notifyAll();
			}
			try {
				wait();
			} catch(InterruptedException e) {
			}
		}
	}
}
