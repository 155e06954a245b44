package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A shim that fails to start again after new options are set: the engine kills the driver through the host. */
class DriverKillTest {

	@Test
	void failedReloadKillsTheDriver() throws Exception {
		Path dir = DriverRunTest.ROOT.resolve("target/driver-run");
		Files.createDirectories(dir);
		// The application store is a folder, so the shim's init answers fatal.
		Files.writeString(dir.resolve("bad-config.xml"),
			"<driver-config><driver-options><store-file>target</store-file></driver-options></driver-config>", UTF_8);
		Files.writeString(dir.resolve("kill-events.txt"), "modify " + DriverRunTest.DRIVER + "\n"
			+ "  = DirXML-ShimConfigInfo:< bad-config.xml\n"
			+ "add \\EXAMPLE-TREE\\example\\users\\late\n  objectClass: User\n  Surname: Late\n", UTF_8);
		String out = DriverRunTest.host("--script", "target/driver-run/kill-events.txt", "--wait", "30");
		assertTrue(out.contains("HOST: kill driver "), out);
		assertTrue(out.contains("HOST: shutting down driver (killed)"), out);
		assertFalse(out.contains("HOST: add "), out);
	}
}
