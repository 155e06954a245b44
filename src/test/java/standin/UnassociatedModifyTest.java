package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 3: a modify of a user the driver has no association for becomes an add from a fresh read of the
 * directory, which keeps the values the event's timestamp covers; each follows an add in the same second.
 */
class UnassociatedModifyTest {
	@Test
	void modifiedValueReachesApplication() throws Exception {
		Path dir = DriverRunTest.ROOT.resolve("target/driver-run");
		Files.createDirectories(dir);
		Files.deleteIfExists(DriverRunTest.ROOT.resolve("target/example-app.csv"));
		String add = "add \\EXAMPLE-TREE\\example\\staff\\%s\n  objectClass: User\n  password: pw\n  Surname: %s\n";
		String modify = "modify \\EXAMPLE-TREE\\example\\%s\n  = Description: Contractor\n";
		Files.writeString(dir.resolve("unassociated.txt"), String.format(add + modify + add + modify,
			"cgreen", "Green", "users\\mmiller", "cblue", "Blue", "admin"), UTF_8);
		DriverRunTest.host("--script", "target/driver-run/unassociated.txt", "--wait", "0.5");
		String csv = Files.readString(DriverRunTest.ROOT.resolve("target/example-app.csv"), UTF_8);
		// mmiller's Login Disabled FALSE is replaced by the command transformation's value
		assertTrue(csv.contains("\\people\\mmiller,mmiller,Mary,Miller,,,,Contractor,true,"), csv);
		assertTrue(csv.contains("\\people\\admin,admin,,Administrator,,,,Contractor,true,"), csv);
	}
}
