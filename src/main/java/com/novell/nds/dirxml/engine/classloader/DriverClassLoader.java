package com.novell.nds.dirxml.engine.classloader;

import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <code><B>DriverClassLoader</B></code> is a sub-class of
 * <code>java.lang.ClassLoader</code>.  It has the following
 * two properties:
 *
 * o  <code>DriverClassLoader</B></code> finds classes in
 *    the same directory as its own classes.
 *
 * o  <code>DriverClassLoader</B></code> asks its parent
 *    first and searches its own URLs only for classes the
 *    parent cannot load.
 */


public class DriverClassLoader extends ClassLoader
	implements FilenameFilter
{

	/**
	 * loadClass searches urls. parentURLs is only used to keep refresh() from adding class path
	 * jars again. HashSet order is unspecified, so if two jars hold the same class, which one is
	 * found is not defined.
	 */
	private HashSet
		urls = new HashSet(),
		parentURLs = new HashSet();

	private HashMap
		cache = new HashMap();

	/**
	 * Shared by useHaha; its callers, the constructor and the synchronized refresh(), run one at a
	 * time.
	 */
	private byte[]
		sigBuffer = new byte[4];

	/**
	 * Four-byte header that marks a jar to be read through the vnd.nds.haha URL scheme.
	 */
	private static byte[]
		HAHA_SIG = new byte[4];

	static
	{
		HAHA_SIG[0] = (byte)0x8E;
		HAHA_SIG[1] = (byte)0xE4;
		HAHA_SIG[2] = (byte)0xB6;
		HAHA_SIG[3] = (byte)0xFA;
	}

	private File
		baseDir;

	private ClassLoader
		ourParent;

	private Object
		cacheGate = new Object();

	/**
	 * Constructor.
	 *
	 * DriverClassLoader will replace any User jar file that
	 * contains our signature with a URL that specifies
	 * HAHA instead of FILE.
	 */

	public DriverClassLoader()
	{
		ourParent = getClass().getClassLoader();

		baseDir = getBaseDir();

		String
			cp = System.getProperty("java.class.path"),
			ps = System.getProperty("path.separator");

		StringTokenizer
			st = new StringTokenizer(cp, ps);

		// Each class path entry whose name ends in .jar or .zip and that starts with the signature
		// is searched by this loader; every other entry is left to the parent. An entry that fails
		// is skipped.
		while (st.hasMoreTokens()) {

			try {
				File
					file = new File(st.nextToken());
				String
					fn = file.getCanonicalPath();
				URL
					url = new URL("file", "", fn);

				if (accept(file, fn) && useHaha(url)) {
					addURL(new URL("vnd.nds.haha", "", fn));
				} else {
					// Not a HAHA jar; the parent loader
					// handles it, so refresh() skips it.
					parentURLs.add(url);
				}

			} catch (Throwable t) {}
		}

		// Then adds jars from the base directory that are not already on the class path.
		refresh();
	}

	/**
	 * When searching directories, accept potential zip files.
	 */

	public boolean accept(File dir, String name)
	{
		String s = name.toLowerCase();

		// Case-insensitive, so LIB.JAR is accepted.
		if (! (s.endsWith(".jar") || s.endsWith(".zip"))) {
			return false;
		}

		return true;
	}

	/**
	 * Add a URL to this Class Loader.
	 */

	public synchronized void addURL(URL url)
	{
		urls.add(url);
	}

	/**
	 * Determine directory containing our own classes.
	 *
	 * This method is only loosely defined.  It will not return
	 * an accurate answer in every situation.  Returns null if
	 * the directory cannot be determined.
	 */

	protected File getBaseDir()
	{
		// Attempt to determine directory where our class file
		// was stored.

		try {

			URL
				r = getClass().getResource("DriverClassLoader.class");

			if (r != null) {
				String
					u = r.getFile();

				// Example: for jar:file:/opt/x/lib/a.jar!/pkg/DriverClassLoader.class, getFile()
				// gives file:/opt/x/lib/a.jar!/pkg/..., so d is /opt/x/lib/a.jar and /opt/x/lib is
				// returned.
				if (u.indexOf("file:") == 0) {

					// A jar URL of the form file:<jar>!/<entry>;
					// the base directory is the jar's parent.

					String
						f = u.substring(0, u.indexOf('!'));

					String
						d = f.substring(f.indexOf("file:") + 5);

					return new File(new File(d).getParent());
				}

				// Otherwise the URL carries a class path index
				// after ZIP or FILE.

				int
					hi = u.indexOf("ZIP");

				if (hi != -1) {

					u = u.substring(hi+3);

				} else {

					int
						li = u.indexOf("FILE");

					if (li != -1) {

						u = u.substring(li+4);

					} else {

						return null;
					}
				}

				int
					n = u.indexOf('/');

				if (n == -1) {
					return null;
				}

				String
					hs = u.substring(0,n);

				int
					ni;

				try {
					// Integer.decode also accepts 0x, # and leading-zero octal forms.
					ni = Integer.decode(hs).intValue();
				} catch (NumberFormatException ex) {
					return null;
				}

				String
					cp = System.getProperty("java.class.path"),
					ps = System.getProperty("path.separator");

				StringTokenizer
					st = new StringTokenizer(cp, ps);

				while (st.hasMoreTokens()) {

					// An index past the last class path entry returns null.
					if (ni == 0) {
						return new File(new File(st.nextToken()).getParent());
					}

					st.nextToken();
					--ni;
				}

				return null;
			}

		} catch (Throwable t) {
			// Any failure yields null, and refresh() then adds nothing.
			t.toString();
		}

		return null;
	}

	/**
	 * Load a class.
	 *
	 * @param		name		the fully-qualified name of the
	 *								desired class.
	 * @param		resolve		true, if you'd like resolution
	 * @return		the resulting class object
	 *
	 * Must throw ClassNotFoundException if the class isn't found.
	 */
	protected Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException
	{
		Class
			theClass = null;

		// Why a class file that was found could not be defined, for the exception below.
		Throwable
			failure = null;

		//
		// Have we seen this class before?
		//

		synchronized(cacheGate)
		{
			// Only classes this loader defined are cached; the parent is asked again for every
			// other class.
			theClass = (Class)cache.get(name);
		}

		//
		// Attempt to ask parent for system classes first.
		//
		if (theClass == null) {

			// Any Throwable from the parent, including linkage errors, counts as not found.
			try {
				if (ourParent != null) {
					theClass = ourParent.loadClass(name);
				} else {
					theClass = Class.forName(name);
				}
			} catch (Throwable t) {
			}
		}

		//
		// If we can't find it, load it ourself
		//
		// This works by searching through our class path
		// for a jar file that contains the class.
		//

		if (theClass == null) {

			String
				path = name.replace('.', '/').concat(".class");

			//
			// Iterate over our class path searching
			// zip files for this class.
			//
			boolean
				found = false;

			// The search runs on a copy, since refresh() may add jars meanwhile.
			Iterator
				it;
			synchronized (this) {
				it = ((HashSet) urls.clone()).iterator();
			}

			// The first jar containing the entry wins; jars are rescanned entry by entry on every
			// lookup.
			while (!found && it.hasNext())
			{
				URL
					jar = (URL)it.next();

				try (ZipInputStream zis = new ZipInputStream(jar.openStream())) {

					ZipEntry
						entry;

					while (!found && (entry = zis.getNextEntry()) != null) {

						if (entry.getName().equals(path)) {

							try {

								byte
									d[] = new byte[2048];

								ByteArrayOutputStream
									bs = new ByteArrayOutputStream(4096);

	                            int
									cnt;

								// Reads stop at the end of the current zip entry.
								while ((cnt = zis.read(d)) != -1) {
									bs.write(d,0,cnt);
                                }

								d = bs.toByteArray();
		                        theClass = defineClass(name, d, 0, d.length);

								synchronized(cacheGate)
								{
									// Keeps the first Class cached under a name, so later lookups
									// return it.
									if (cache.containsKey(name)) {
										theClass = (Class)cache.get(name);
									} else {
										cache.put(name, theClass);
									}
								}

								found = true;

							} catch (Throwable t) {
								failure = t;
								continue;
							}
						}
					}
				} catch (IOException e) {
				}
			}
		}

		if (theClass == null) {

			throw new ClassNotFoundException(name, failure);

		} else if (resolve) {

			resolveClass(theClass);
		}

		return theClass;
	}

	/**
	 * Refresh URLs in case a change was made to the directory.
	 */

	public synchronized void refresh()
	{
		//
		// List the jar and zip files in the base directory
		//

		if (baseDir == null) {
			return;
		}

		String
			zips[] = baseDir.list(this);

		// list() returns null if the directory cannot be read.
		if (zips == null || zips.length <= 0) {
			return;
		}

		for (int i = 0; i < zips.length; i++) {

			try {

				File
					jar = new File(baseDir, zips[i]);

				String
					fn = jar.getCanonicalPath();

				URL
					url = new URL("file", "", fn);

				// Converting before the check matters: signed class path jars sit in urls under
				// the haha scheme and other class path jars sit in parentURLs under file:, so each
				// jar is added once.
				if (useHaha(url)) {
					url = new URL("vnd.nds.haha", "", fn);
				}

				//
				// If this URL matches a parent, don't add it here.
				//
				if (!parentURLs.contains(url) && !urls.contains(url)) {
					addURL(url);
				}

			} catch (Throwable t) {}
		}
	}

	/**
	 * Informs Java that we should be used to resolve classes
	 * for the current thread.
	 *
	 * Requires 1.2.
	 */

	public void setAsCurrentThreadContextClassLoader()
	{
		// Any failure leaves the thread's context class loader unchanged.
		try {

			//
			// We will use Java 1.2's setContextClassLoader method.
			//

			Class
				tc = Thread.currentThread().getClass();

			Class
				ct = Class.forName("java.lang.ClassLoader");

			Method
				scc = tc.getMethod("setContextClassLoader", new Class[] { ct });

			scc.invoke(
				Thread.currentThread(),
				new Object[] { this });

		} catch (Throwable t) {
		}
	}

	/**
	 * Checks for HAHA signature.
	 *
	 * Returns true if the file starts with the HAHA signature.
	 */

	protected boolean useHaha(URL url)
	{
		try {

			InputStream
				is = url.openStream();

			try {

				//
				// Read 1st 4 bytes of jarfile,
				// return true if they match
				// the HAHA signature.
				//

				if (is.read(sigBuffer) == sigBuffer.length)
				{
					for (int i = 0; i < HAHA_SIG.length; i++)
					{
						if (sigBuffer[i] != HAHA_SIG[i])
						{
							return false;
						}
					}

					return true;
				}

			} finally {

				is.close();
			}

		} catch (IOException ex) {

		}

		return false;
	}
}
