// Stand-in for the directory client library's context: a connection plus a cursor on one entry.
package novell.jclient;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A connection (the process-wide directory of {@link Directory}, or one served by another process),
 * a base DN and delimiter set for names, and the current entry. One stream attribute can be open at a
 * time; it is read whole at open and written whole at close.
 */
public class JCContext
{
	Dir dir;
	long id = -1;
	String delims = Store.SLASH, base;
	private String streamAttr;
	private byte[] stream;
	private int streamLen;
	private boolean writing;

	public JCContext()
	{
	}

	public JCContext(int flags, String baseDN, String delims)
	{
		this.base = baseDN;
		if (delims != null)
			this.delims = delims;
	}

	Dir dir()
	{
		return dir != null ? dir : Directory.local;
	}

	public JCContext duplicate() throws JCException
	{
		JCContext c = new JCContext(0, base, delims);
		c.dir = dir;
		c.id = id;
		return c;
	}

	public void free()
	{
		streamAttr = null;
		stream = null;
	}

	public void nameToID(int flags, String dn) throws JCException
	{
		id = dir().find(dn, delims, base);
	}

	public void setEntryID(long id) throws JCException
	{
		dir().check(id);
		this.id = id;
	}

	public long getEntryID() throws JCException
	{
		return id;
	}

	public String standardizeDN(String dn, String x) throws JCException
	{
		return dir().standardize(dn, delims, base);
	}

	public void setBaseDN(String baseDN, String delims) throws JCException
	{
		this.base = baseDN;
		if (delims != null)
			this.delims = delims;
	}

	/** Rights of subjectDN on the current entry: entry rights for "[Entry Rights]", else those on the attribute. */
	public long getEffectivePrivileges(String subjectDN, String attrName) throws JCException
	{
		return dir().rights(id, subjectDN, attrName, delims, base);
	}

	public JCEntryIterator createIterator(JCSearchFilter f) throws JCException
	{
		Object[] r = dir().search(id, f.scope, f.exp, (int) f.entryFlags, (int) f.valueInfoType,
			f.rfilter == null ? null : f.rfilter.names, delims, base);
		JCEntryData[] d = new JCEntryData[r.length / 2];
		for (int i = 0; i < d.length; i++) {
			d[i] = new JCEntryData();
			d[i].entryInfo = (JCEntryInfo) r[2 * i];
			d[i].attributeValues = JClient.values((Val[]) r[2 * i + 1]);
		}
		return new JCEntryIterator(d);
	}

	/** The first "NCP Server" entry, else the tree root. */
	public String getServerName() throws JCException
	{
		return dir().server(delims);
	}

	/** The local (process-wide) directory. */
	public void connect(long flags, JCReferral r) throws JCException
	{
		dir = null;
	}

	/** The directory that another process serves (Directory.serve) at the address (type 9: host and port). */
	public void connect(long flags, JCNetworkAddress a) throws JCException
	{
		String host = a.host;
		long port = a.port;
		if (host == null) {
			String s = new String(a.getAddress(), StandardCharsets.US_ASCII);
			host = s.substring(0, s.lastIndexOf(':'));
			port = Long.parseLong(s.substring(s.lastIndexOf(':') + 1));
		}
		dir = Directory.remote(host, (int) port);
	}

	/** Connection to the server holding a volume: there is one directory, so nothing changes. */
	public void connect(String serverDN) throws JCException
	{
	}

	public void resolve(int flags, String dn) throws JCException
	{
		nameToID(flags, dn);
	}

	/** Logs in as the resolved entry: -669 when the password is not its password. */
	public void login(String password) throws JCException
	{
		dir().password(id, 1, password, null);
	}

	public void authenticate() throws JCException
	{
	}

	public void setFlags(int a, int b) throws JCException
	{
	}

	public void licenseConnection() throws JCException
	{
	}

	/** Sets the current entry's password and gives it a new key pair (Public Key, Private Key). */
	public void generateKeyPair(String password) throws JCException
	{
		dir().password(id, 3, password, null);
	}

	/** -602 when the entry has no password, -669 when oldPw is wrong. */
	public void changePassword(String oldPw, String newPw) throws JCException
	{
		dir().password(id, 2, oldPw, newPw);
	}

	public boolean verifyPassword(String pw) throws JCException
	{
		return dir().password(id, 0, pw, null);
	}

	// ---- stream attribute of the current entry --------------------------------------------

	long openStream(String attr, int mode) throws JCException
	{
		writing = mode != 1;
		if (writing) {
			dir().check(id);
			stream = new byte[0];
		} else
			stream = dir().getStream(id, attr);
		streamAttr = attr;
		streamLen = stream.length;
		return streamLen;
	}

	long readStream(long off, long len, byte[] buf) throws JCException
	{
		if (streamAttr == null)
			throw new JCException("readStream", -641);
		int n = (int) Math.max(0, Math.min(Math.min(len, buf.length), streamLen - off));
		System.arraycopy(stream, (int) off, buf, 0, n);
		return n;
	}

	long writeStream(long off, long len, byte[] buf) throws JCException
	{
		if (streamAttr == null || !writing)
			throw new JCException("writeStream", -641);
		int end = (int) (off + len);
		if (end > stream.length)
			stream = Arrays.copyOf(stream, Math.max(end, stream.length * 2));
		System.arraycopy(buf, 0, stream, (int) off, (int) len);
		streamLen = Math.max(streamLen, end);
		return len;
	}

	void closeStream() throws JCException
	{
		String a = streamAttr;
		streamAttr = null;
		if (a != null && writing)
			dir().putStream(id, a, Arrays.copyOf(stream, streamLen));
		stream = null;
	}
}
