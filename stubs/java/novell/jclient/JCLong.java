// Stand-in for the directory client library: a mutable long holder.
package novell.jclient;

public class JCLong
{
}
