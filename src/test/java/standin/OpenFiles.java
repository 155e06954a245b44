package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Counts this process's open file handles on a file, from /proc/self/fd. */
public class OpenFiles {
	public static long on(Path file) throws IOException {
		Path real = file.toRealPath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}
}
