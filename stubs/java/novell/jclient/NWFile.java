// Stand-in for the directory client library's file server calls, acting on folders of this machine.
package novell.jclient;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * File server volumes are folders under the folder named by the system property
 * <code>novell.jclient.volumes</code> (default: <code>jclient-volumes</code> under java.io.tmpdir):
 * "VOL:dir\sub" is <code>&lt;volumes&gt;/VOL/dir/sub</code>. Trustees of a folder are kept in its file
 * <code>.trustees</code> and space restrictions of a volume in <code>&lt;volumes&gt;/VOL/.restrictions</code>,
 * one "DN#value" line each. Trustee DNs must name directory entries (-601 otherwise).
 */
public final class NWFile
{
	static File file(String path)
	{
		File root = new File(System.getProperty("novell.jclient.volumes",
			new File(System.getProperty("java.io.tmpdir"), "jclient-volumes").getPath()));
		int k = path.indexOf(':');
		String rel = (k < 0 ? path : path.substring(0, k) + "/" + path.substring(k + 1)).replace('\\', '/');
		return new File(root, rel);
	}

	/** Creates the folder path (and its parents); -255 when it exists or cannot be made. */
	public static void open(JCContext c, String path, byte a, short b, int d, short e) throws JCException
	{
		File f = file(path);
		if (f.exists() || !f.mkdirs())
			throw new JCException("NWFile.open " + path, -255);
	}

	public static void addTrustees(JCContext c, String path, short ns, NWFileTrustee[] t) throws JCException
	{
		File f = file(path);
		if (!f.isDirectory())
			throw new JCException("NWFile.addTrustees " + path, -255);
		Map<String, Object> m = new LinkedHashMap<>();
		for (NWFileTrustee x : t)
			m.put(c.standardizeDN(x.dn, null) + "#" + c.dir().find(x.dn, c.delims, c.base), x.rights);
		put(c, new File(f, ".trustees"), m);
	}

	public static void addDiskSpaceRestrictions(JCContext c, String volumeName, NWFileRestriction[] r) throws JCException
	{
		File f = file(volumeName + ":");
		if (!f.isDirectory() && !f.mkdirs())
			throw new JCException("NWFile.addDiskSpaceRestrictions " + volumeName, -255);
		Map<String, Object> m = new LinkedHashMap<>();
		for (NWFileRestriction x : r)
			m.put(c.standardizeDN(x.dn, null) + "#" + c.dir().find(x.dn, c.delims, c.base), x.limit);
		put(c, new File(f, ".restrictions"), m);
	}

	/** Replaces the lines of the given DNs (keys "DN#entryID", stored as "DN#value") in file f. */
	private static synchronized void put(JCContext c, File f, Map<String, Object> m) throws JCException
	{
		try {
			Map<String, String> lines = new LinkedHashMap<>();
			if (f.exists())
				for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					lines.put(l.substring(0, l.lastIndexOf('#')).toLowerCase(Locale.ROOT), l);
			for (Map.Entry<String, Object> x : m.entrySet()) {
				String dn = x.getKey().substring(0, x.getKey().lastIndexOf('#'));
				lines.put(dn.toLowerCase(Locale.ROOT), dn + "#" + x.getValue());
			}
			Files.write(f.toPath(), lines.values(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new JCException("NWFile " + f + ": " + e, -255);
		}
	}
}
