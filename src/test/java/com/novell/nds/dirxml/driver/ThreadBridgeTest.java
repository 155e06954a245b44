/*
 * Tests a bridge where one thread blocks in open() and runs, one at a time, the reflective calls
 * other threads submit with call(target, method, args). Results and failures are returned to the
 * calling thread, and close() makes open() return so the owner thread ends.
 */
package com.novell.nds.dirxml.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Calls from other threads run one at a time on the thread blocked in open(). */
class ThreadBridgeTest {
	@Test
	void callsRunOnTheOpenThreadAndFailuresComeBack() throws Exception {
		ThreadBridge bridge = new ThreadBridge();
		Thread owner = new Thread(bridge::open, "bridge-owner");
		owner.start();

		Callable<String> where = () -> Thread.currentThread().getName();
		// The returned thread name shows the method ran on the owner thread, not the caller's.
		assertEquals("bridge-owner", bridge.call(where, Callable.class.getMethod("call"), null));

		// substring(9) on "abc" throws inside the invoked method; that exception comes back as the
		// cause of an InvocationTargetException.
		InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () ->
			bridge.call("abc", String.class.getMethod("substring", int.class), new Object[] {9}));
		assertInstanceOf(StringIndexOutOfBoundsException.class, thrown.getCause());
		// An extra argument makes Method.invoke itself fail, and that IllegalArgumentException is
		// wrapped the same way instead of being thrown directly.
		thrown = assertThrows(InvocationTargetException.class, () ->
			bridge.call("abc", String.class.getMethod("length"), new Object[] {"extra"}));
		assertInstanceOf(IllegalArgumentException.class, thrown.getCause(), "invoke's own failure is wrapped");
		// The bridge keeps serving calls after failed ones.
		assertEquals(3, bridge.call("abc", String.class.getMethod("length"), null));

		bridge.close();
		owner.join(5000);
		assertFalse(owner.isAlive());
	}

	@Test
	void severalCallersEachGetTheirOwnResult() throws Exception {
		ThreadBridge bridge = new ThreadBridge();
		Thread owner = new Thread(bridge::open);
		owner.start();
		AtomicInteger runs = new AtomicInteger();
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<Boolean>> answers = new ArrayList<>();
		// 240 calls from six pool threads; each callable returns itself, so the identity check
		// shows no caller receives another caller's result, and the run count shows each ran
		// exactly once.
		for (int i = 0; i < 240; i++) {
			Callable<Object> own = new Callable<Object>() {
				public Object call() {
					runs.incrementAndGet();
					return this;
				}
			};
			answers.add(pool.submit(() -> bridge.call(own, Callable.class.getMethod("call"), null) == own));
		}
		for (Future<Boolean> answer : answers) {assertTrue(answer.get(10, TimeUnit.SECONDS));}
		assertEquals(240, runs.get());
		pool.shutdown();
		bridge.close();
		owner.join(5000);
	}
}
