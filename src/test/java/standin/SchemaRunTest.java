/*
 * Starts the host with --get-schema twice. The first run writes the tree to a file, where the
 * stored DirXML-ApplicationSchema must hold the Example HR schema and no shim start may appear;
 * the second uses --console, where engine trace and shim output must both reach the host output.
 */
package standin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 2 and 15: the host program started for the application schema only (each run about a second). */
class SchemaRunTest {

	@Test
	void job2GetSchemaStoresApplicationSchema() throws Exception {
		Files.createDirectories(DriverRunTest.ROOT.resolve("target/driver-run"));
		String out = DriverRunTest.host("--get-schema", "--out", "target/driver-run/schema-out.txt");
		assertFalse(out.contains("started (start"), out);
		String s = DriverRunTest.values(DriverRunTest.ROOT.resolve("target/driver-run/schema-out.txt"),
			DriverRunTest.DRIVER, "DirXML-ApplicationSchema").get(0);
		assertTrue(s.contains("<schema-def application-name=\"Example HR\""), s);
		assertTrue(s.contains("<attr-def attr-name=\"login\""), s);
	}

	@Test
	void job15ConsoleRoutesEngineOutputThroughHost() throws Exception {
		String out = DriverRunTest.host("--get-schema", "--console");
		assertTrue(out.contains("TRACE:  Calling driver shim getSchema\n"), out);
		assertTrue(out.contains("APP: schema requested\n"), out);
	}
}
