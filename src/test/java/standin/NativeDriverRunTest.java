/*
 * Runs the host on two data files and the native event script for the Loopback Driver, named as
 * the last argument. It checks that the subscriber add succeeded and that the written bnative
 * entry holds one association built as the driver DN, #1#, then the object's own DN.
 */
package standin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 14: a driver on the native loopback shim, through the native shim classes and the SAX bridges. */
class NativeDriverRunTest {

	@Test
	void job14NativeShimAssociatesSubscriberAdd() throws Exception {
		Files.createDirectories(DriverRunTest.ROOT.resolve("target/driver-run"));
		String out = DriverRunTest.host("--data", "stubs/data/tree.txt", "--data", "stubs/data/native.txt",
			"--script", "stubs/data/native-events.txt", "--out", "target/driver-run/native-out.txt",
			"\\EXAMPLE-TREE\\example\\Driver Set\\Loopback Driver");
		assertTrue(out.contains("Status = success"), out);
		assertEquals(java.util.List.of("\\EXAMPLE-TREE\\example\\Driver Set\\Loopback Driver#1#\\EXAMPLE-TREE\\example\\users\\bnative"),
			DriverRunTest.values(DriverRunTest.ROOT.resolve("target/driver-run/native-out.txt"),
				"\\EXAMPLE-TREE\\example\\users\\bnative", "DirXML-Associations"));
	}
}
