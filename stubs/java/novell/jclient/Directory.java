// Stand-in only (not part of the directory's client library): entry points of the in-memory directory
// that the novell.jclient stand-in works on.
package novell.jclient;

import java.io.*;
import java.lang.reflect.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetAddress;

/**
 * The process-wide in-memory directory reached by {@code new JCContext()} (+ {@code connect(0L, null)}),
 * and its loader, writer and socket server.
 * <ul>
 * <li>{@link #load} replaces the directory's content with a schema file (format at the top of
 *     stubs/data/schema.txt) and data files (format in {@link Store}'s header comment).</li>
 * <li>{@link #save} writes the current content back out in the data file format.</li>
 * <li>{@link #serve} serves the directory on 127.0.0.1:port for contexts of other processes made with
 *     {@code connect(0L, new JCNetworkAddress(9, host, port))}: each call is sent as a Java-serialized
 *     (method name, arguments) pair and answered with the result or the JCException.</li>
 * </ul>
 */
public final class Directory
{
	static volatile Store local = new Store();

	/** Loads the schema file and the data files (in order) into a new directory that replaces the current one. */
	public static synchronized void load(File schema, File... data) throws IOException
	{
		Store s = new Store();
		s.loadSchema(schema);
		for (File f : data)
			s.loadData(f);
		local = s;
	}

	/** The stamp the directory gave its latest value (seconds 0 before the first). */
	public static JCTimestamp lastStamp()
	{
		return local.lastStamp();
	}

	/** Writes the directory's entries (parents before children) to <code>file</code> in the data file format. */
	public static void save(File file) throws IOException
	{
		local.save(file);
	}

	/**
	 * Serves the directory on 127.0.0.1:<code>port</code> (0 = any free port) from a daemon thread, one
	 * more thread per connection. Returns the port bound.
	 */
	public static int serve(int port) throws IOException
	{
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					Thread c = new Thread(() -> answer(s), "directory-connection");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "directory-server");
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	private static void answer(Socket s)
	{
		try (Socket sock = s) {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			out.flush();
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(sock.getInputStream()));
			while (true) {
				String name = (String) in.readObject();
				Object[] args = (Object[]) in.readObject();
				Object r;
				try {
					r = method(name).invoke(local, args);
				} catch (InvocationTargetException e) {
					r = e.getCause() instanceof JCException ? e.getCause() : new JCException(name, -255);
				}
				out.reset();
				out.writeObject(r);
				out.flush();
			}
		} catch (Exception e) {
			// connection closed
		}
	}

	private static Method method(String name)
	{
		for (Method m : Dir.class.getMethods())
			if (m.getName().equals(name))
				return m;
		throw new IllegalArgumentException(name);
	}

	/** A directory served by another process on host:port (opened by JCContext.connect). */
	static Dir remote(String host, int port) throws JCException
	{
		try {
			final Socket sock = new Socket(host, port);
			final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			out.flush();
			final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(sock.getInputStream()));
			return (Dir) Proxy.newProxyInstance(Dir.class.getClassLoader(), new Class<?>[] { Dir.class },
				(proxy, m, args) -> {
					Object r;
					synchronized (sock) {
						try {
							out.reset();
							out.writeObject(m.getName());
							out.writeObject(args == null ? new Object[0] : args);
							out.flush();
							r = in.readObject();
						} catch (IOException e) {
							throw new JCException(m.getName() + ": " + e, -625);
						}
					}
					if (r instanceof JCException)
						throw (JCException) r;
					return r;
				});
		} catch (IOException e) {
			throw new JCException("connect " + host + ":" + port + ": " + e, -625);
		}
	}
}
