package com.novell.nds.dirxml.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Calls from other threads run one at a time on the thread blocked in open(). */
class ThreadBridgeTest {
	@Test
	void callsRunOnTheOpenThreadAndFailuresComeBack() throws Exception {
		ThreadBridge bridge = new ThreadBridge();
		Thread owner = new Thread(bridge::open, "bridge-owner");
		owner.start();

		Callable<String> where = () -> Thread.currentThread().getName();
		assertEquals("bridge-owner", bridge.call(where, Callable.class.getMethod("call"), null));

		InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () ->
			bridge.call("abc", String.class.getMethod("substring", int.class), new Object[] {9}));
		assertInstanceOf(StringIndexOutOfBoundsException.class, thrown.getCause());
		thrown = assertThrows(InvocationTargetException.class, () ->
			bridge.call("abc", String.class.getMethod("length"), new Object[] {"extra"}));
		assertInstanceOf(IllegalArgumentException.class, thrown.getCause(), "invoke's own failure is wrapped");
		assertEquals(3, bridge.call("abc", String.class.getMethod("length"), null));

		bridge.close();
		owner.join(5000);
		assertFalse(owner.isAlive());
	}
}
