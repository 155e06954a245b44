/*
 * Tests ThreadGroupLocal, which keeps values per thread group and resolves a read through the
 * reader's group, its parent groups, or a proxy group that the thread sets. A value stored for the
 * driver group is visible in its child group, hidden from an unrelated group, and visible again
 * once that group's thread names the child as its proxy. getIn runs each read on a fresh thread in
 * the chosen group and joins it, so every read sees all earlier writes. A put from a child group
 * shadows the parent's value, and cleanup run in the driver group clears only the driver group's
 * own values.
 */
package com.novell.nds.dirxml.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Values shared by the threads of one driver's thread group, found from child groups and proxies. */
class ThreadGroupLocalTest {
	private static Object getIn(ThreadGroup group, ThreadGroup proxy) throws InterruptedException {
		AtomicReference<Object> seen = new AtomicReference<>();
		Thread t = new Thread(group, () -> {
			if (proxy != null) {ThreadGroupLocal.setThreadProxyGroup(proxy);}
			seen.set(ThreadGroupLocal.get("driverDN"));
			ThreadGroupLocal.setThreadProxyGroup(null);
		});
		t.start();
		t.join();
		return seen.get();
	}

	@Test
	void driverValuesReachChildGroupsAndProxies() throws Exception {
		ThreadGroup driver = new ThreadGroup("driver");
		ThreadGroup channel = new ThreadGroup(driver, "publisher");
		ThreadGroup other = new ThreadGroup("other");
		// The test thread is not in the driver group, so the proxy sends the put there; finally
		// clears it so later reads from this thread are not redirected.
		ThreadGroupLocal.setThreadProxyGroup(driver);
		try {
			ThreadGroupLocal.put("driverDN", "\\TREE\\system\\driver");
		} finally {
			ThreadGroupLocal.setThreadProxyGroup(null);
		}

		assertEquals("\\TREE\\system\\driver", getIn(channel, null));
		assertNull(getIn(other, null));
		// "other" holds nothing itself, but with channel as proxy the lookup climbs channel, then
		// driver.
		assertEquals("\\TREE\\system\\driver", getIn(other, channel));

		// A put from a thread inside channel lands in channel's own group and leaves the driver's
		// value intact.
		Thread t = new Thread(channel, () -> ThreadGroupLocal.put("driverDN", "shadow"));
		t.start();
		t.join();
		assertEquals("shadow", getIn(channel, null), "a child group's value shadows its parent's");
		assertEquals("\\TREE\\system\\driver", getIn(driver, null));

		t = new Thread(driver, ThreadGroupLocal::cleanup);
		t.start();
		t.join();
		assertNull(getIn(driver, null));
		assertEquals("shadow", getIn(channel, null), "cleanup leaves child groups alone");
	}
}
