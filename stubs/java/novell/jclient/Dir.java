// Stand-in only: the operations of the in-memory directory, done by Store locally or sent to a served one.
package novell.jclient;

/**
 * Operations a JCContext sends to its directory. An entry is its ID; names and DN values come in and
 * go out in the caller's delimiter set <code>d</code> (relative names against base DN <code>b</code>).
 */
interface Dir
{
	long find(String dn, String d, String b) throws JCException;
	void check(long id) throws JCException;
	JCEntryInfo info(long id, int flags, String d) throws JCException;
	Val[] read(long id, int type, String[] names, String d) throws JCException;
	void modify(long id, Val[] v, String d, String b) throws JCException;
	void create(long parent, String rdn, Val[] v, String d, String b) throws JCException;
	void remove(long id) throws JCException;
	void rename(long id, String rdn, boolean removeOld, String d) throws JCException;
	void move(long id, long parent) throws JCException;
	Object[] search(long id, int scope, JCSearchExp e, int flags, int type, String[] names, String d, String b) throws JCException;
	String standardize(String dn, String d, String b) throws JCException;
	long rights(long id, String subject, String attr, String d, String b) throws JCException;
	String server(String d) throws JCException;
	JCAttributeDef[] attributeDefs() throws JCException;
	JCClassDef[] classDefs() throws JCException;
	byte[] getStream(long id, String attr) throws JCException;
	void putStream(long id, String attr, byte[] data) throws JCException;
	boolean password(long id, int op, String a, String b) throws JCException;
}
