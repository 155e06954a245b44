package com.novell.nds.dirxml.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import novell.jclient.Directory;
import novell.jclient.JCCIlistValue;
import novell.jclient.JCContext;
import novell.jclient.JCReadFilter;
import novell.jclient.JCReferral;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DriverRunTest;

/** Job 10: the status log is trimmed to DirXML-LogLimit, oldest values first. */
class ErrorLogTest {

	@TempDir
	Path dir;

	/**
	 * Values written within one second differ only by the event counter (each read value has its
	 * own Date), so the order rests on comparing the seconds by value.
	 */
	@Test
	void trimmingRemovesOldestValuesOfTheSameSecond() throws Exception {
		File schema = DriverRunTest.ROOT.resolve("stubs/data/schema.txt").toFile();
		Path data = dir.resolve("tree.txt");
		StringBuilder sb = new StringBuilder("tree: T1\n\ndn: \\T1\\acme\nobjectClass: Organization\n\n"
			+ "dn: \\T1\\acme\\drv\nobjectClass: DirXML-Driver\n");
		for (int i = 0; i < 5; i++)
			sb.append("DirXML-StatusLog: v").append(i).append("$error\n");
		Files.writeString(data, sb.toString());
		Directory.load(schema, data.toFile());

		JCContext c = new JCContext();
		c.connect(0L, (JCReferral) null);
		c.nameToID(1, "\\T1\\acme\\drv");
		JCReadFilter filter = new JCReadFilter(false, null, new String[] {"DirXML-StatusLog"});
		JCValue[] v = JClient.readEntry(c, 1L, filter);
		assertEquals(5, v.length);
		assertNotSame(v[0].timestamp.seconds, v[1].timestamp.seconds);

		// Out of order, as no sort would leave them: v3 v0 v4 v1 v2; limit 3 keeps the newest 2.
		ErrorLog.removeOldValues(c, new JCValue[] {v[3], v[0], v[4], v[1], v[2]}, 3);

		List<String> left = new ArrayList<>();
		for (JCValue x : JClient.readEntry(c, 1L, filter))
			left.add(((JCCIlistValue) x).getStrings()[0]);
		assertEquals(List.of("v3", "v4"), left);
	}
}
