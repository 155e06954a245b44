// Host stand-in: the directory server that embeds the engine. It loads the directory, starts one driver,
// feeds it directory events, lets its publisher run, shuts it down and writes the directory out.
package standin.host;

import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dstrace.JNIErrorStream;

import java.io.*;
import java.util.*;

import novell.jclient.Directory;

/**
 * <pre>
 * java -Djava.library.path=target/native -cp (engine, stand-ins, XML libraries) standin.host.Host [options] [DRIVER-DN]
 *   --schema FILE     schema file (default stubs/data/schema.txt)
 *   --data FILE       data file, repeatable (default stubs/data/tree.txt)
 *   --script FILE     event script to play (format in Script)
 *   --port N          also serve the directory on 127.0.0.1:N (for the Submitter program)
 *   --wait SECONDS    time the driver runs after the script, before shutdown (default 5)
 *   --out FILE        write the directory to FILE at the end
 *   --cache FILE      write the submitted event records to FILE (the layout CacheWalker reads)
 *   --low-to-high     submit records little-endian (default big-endian)
 *   --get-schema      only fetch the application schema into the driver object
 *   --console         send the engine's System.out / System.err through the host console natives
 *   DRIVER-DN         slash DN of the driver (default the example driver of stubs/data/tree.txt)
 * </pre>
 */
public final class Host
{
	/** Set by the native killDriver: the driver must be stopped. */
	static volatile boolean killed;
	/** Last delay the engine asked for with setDriverRetryDelay. */
	static volatile int retrySeconds;

	/** Called from the native killDriver (maybe on the driver's own thread): only marks the driver stopped. */
	static void driverKilled(long driverID)
	{
		killed = true;
	}

	/** Called from the native setDriverRetryDelay. */
	static void retryDelay(long driverID, int seconds)
	{
		retrySeconds = seconds;
	}

	public static void main(String[] args) throws Exception
	{
		File schema = new File("stubs/data/schema.txt"), script = null, out = null, cache = null;
		List<File> data = new ArrayList<>();
		String driverDN = null;
		int port = -1;
		double wait = 5;
		boolean lo = false, getSchema = false, console = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--schema": schema = new File(args[++i]); break;
				case "--data": data.add(new File(args[++i])); break;
				case "--script": script = new File(args[++i]); break;
				case "--port": port = Integer.parseInt(args[++i]); break;
				case "--wait": wait = Double.parseDouble(args[++i]); break;
				case "--out": out = new File(args[++i]); break;
				case "--cache": cache = new File(args[++i]); break;
				case "--low-to-high": lo = true; break;
				case "--get-schema": getSchema = true; break;
				case "--console": console = true; break;
				default:
					if (args[i].startsWith("--") || driverDN != null) {
						System.err.println("usage: standin.host.Host [--schema F] [--data F]... [--script F] [--port N] [--wait S]"
							+ " [--out F] [--cache F] [--low-to-high] [--get-schema] [--console] DRIVER-DN");
						System.exit(2);
					}
					driverDN = args[i];
			}
		}
		if (data.isEmpty())
			data.add(new File("stubs/data/tree.txt"));
		if (driverDN == null)
			driverDN = "\\EXAMPLE-TREE\\example\\Driver Set\\Example Driver";

		Directory.load(schema, data.toArray(new File[0]));
		System.out.println("HOST: directory loaded from " + data);
		if (port >= 0)
			System.out.println("HOST: directory served on 127.0.0.1:" + Directory.serve(port));

		System.loadLibrary("dirxmlhost");
		if (console)
			JNIErrorStream.init();

		int rc = 0;
		String tree = driverDN.split("\\\\")[1];
		System.out.println("HOST: starting driver " + driverDN + (getSchema ? " (get schema)" : ""));
		try (OutputStream c = cache == null ? null : new BufferedOutputStream(new FileOutputStream(cache))) {
			if (c != null)
				c.write(new byte[8]);	// a word the reader skips, then the size of processed records (none)
			Driver driver = new Driver(tree, driverDN, getSchema);
			// A driver started only for its schema has no worker left and is never shut down.
			if (!getSchema) {
				// Events must be stamped later than the driver's start to count as driver events.
				Thread.sleep(1100);
				try {
					if (script != null)
						new Script(script, driverDN, lo, c).play(driver);
				} catch (Exception e) {
					System.out.println("HOST: script stopped: " + e);
					rc = 1;
				}
				for (long end = System.currentTimeMillis() + (long) (wait * 1000); !killed && System.currentTimeMillis() < end; )
					Thread.sleep(100);
				System.out.println("HOST: shutting down driver" + (killed ? " (killed)" : ""));
				driver.shutdown();
			}
		} catch (VRDException e) {
			System.out.println("HOST: driver failed: " + e.getErrorCode() + " " + e.getMessage());
			rc = 1;
		}
		if (out != null) {
			Directory.save(out);
			System.out.println("HOST: directory written to " + out);
		}
		System.out.flush();
		System.exit(rc);
	}
}
