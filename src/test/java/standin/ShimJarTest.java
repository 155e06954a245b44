/*
 * Splits target/classes into an engine jar and a shim jar that holds only standin/shim/ classes.
 * It then runs the host on a class path with the engine jar and the other jars but not the classes
 * folder, so the schema can come only from the shim jar beside it. A second test checks that a
 * failed search of the shim jar leaves no open handle on it.
 */
package standin;

import static org.junit.jupiter.api.Assertions.*;

import com.novell.nds.dirxml.engine.classloader.DriverClassLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the engine loads the shim from a jar beside the engine jar, not on the class path (DriverClassLoader). */
class ShimJarTest {

	/** Writes the classes under dir whose path starts (or, with shim false, does not start) with standin/shim/. */
	static void jar(Path dir, Path jar, boolean shim) throws IOException {
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(dir)) {
			// The cast lets a for-each loop walk the stream, and the try closes both the stream
			// and the jar writer.
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
				if (name.startsWith("standin/shim/") == shim) {
					out.putNextEntry(new JarEntry(name));
					out.write(Files.readAllBytes(p));
				}
			}
		}
	}

	@Test
	void job1ShimLoadedFromJarBesideEngineJar() throws Exception {
		Path dir = DriverRunTest.ROOT.resolve("target/driver-run/beside").toAbsolutePath();
		Files.createDirectories(dir);
		Path classes = DriverRunTest.ROOT.resolve("target/classes").toAbsolutePath();
		jar(classes, dir.resolve("engine.jar"), false);
		jar(classes, dir.resolve("example-shim.jar"), true);
		// Only the jar entries of the current class path are kept, which drops target/classes so
		// shim classes cannot be found there.
		String libs = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
			.filter(e -> e.endsWith(".jar")).collect(Collectors.joining(File.pathSeparator));
		String out = DriverRunTest.hostOn(dir.resolve("engine.jar") + File.pathSeparator + libs,
			"--get-schema", "--out", "target/driver-run/beside/tree-out.txt");
		assertTrue(out.contains("APP: schema requested"), out);
		assertTrue(DriverRunTest.values(dir.resolve("tree-out.txt"), DriverRunTest.DRIVER, "DirXML-ApplicationSchema")
			.get(0).contains("application-name=\"Example HR\""));
	}

	@Test
	void searchedJarsAreClosed(@TempDir Path dir) throws Exception {
		Path jar = dir.resolve("example-shim.jar");
		jar(DriverRunTest.ROOT.resolve("target/classes").toAbsolutePath(), jar, true);
		// getBaseDir is overridden so the loader searches the temporary folder, which holds only
		// the shim jar.
		DriverClassLoader loader = new DriverClassLoader() {
			protected File getBaseDir() {
				return dir.toFile();
			}
		};
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("standin.shim.Missing"));
		assertEquals(0, OpenFiles.on(jar));
	}
}
