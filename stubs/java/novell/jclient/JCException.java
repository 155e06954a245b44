// Stand-in for the directory client library's error type: a directory error code plus the operation.
package novell.jclient;

public class JCException extends Exception
{
	private final int code;

	public JCException(int code)
	{
		this(null, code);
	}

	public JCException(String operation, int code)
	{
		super(operation == null ? text(code) + " (" + code + ")" : operation + ": " + text(code) + " (" + code + ")");
		this.code = code;
	}

	public int getErrorCode()
	{
		return code;
	}

	public String getErrorText()
	{
		return text(code);
	}

	static String text(int code)
	{
		switch (code) {
			case -601: return "ERR_NO_SUCH_ENTRY";
			case -602: return "ERR_NO_SUCH_VALUE";
			case -603: return "ERR_NO_SUCH_ATTRIBUTE";
			case -604: return "ERR_NO_SUCH_CLASS";
			case -606: return "ERR_ENTRY_ALREADY_EXISTS";
			case -608: return "ERR_ILLEGAL_ATTRIBUTE";
			case -609: return "ERR_MISSING_MANDATORY";
			case -611: return "ERR_ILLEGAL_CONTAINMENT";
			case -612: return "ERR_CANT_HAVE_MULTIPLE_VALUES";
			case -613: return "ERR_SYNTAX_VIOLATION";
			case -614: return "ERR_DUPLICATE_VALUE";
			case -615: return "ERR_ATTRIBUTE_ALREADY_EXISTS";
			case -625: return "ERR_TRANSPORT_FAILURE";
			case -641: return "ERR_INVALID_REQUEST";
			case -669: return "ERR_FAILED_AUTHENTICATION";
			case -672: return "ERR_NO_ACCESS";
			case -255: return "ERR_FAILURE";
			default: return "ERR_" + (-code);
		}
	}
}
