// Stand-in for com.novell.io.Base64InputStream: only the static decode, on java.util.Base64.
package com.novell.io;

import java.io.IOException;
import java.util.Base64;

public class Base64InputStream
{
	/** XML whitespace is skipped; any other character outside base64 throws IOException. */
	public static byte[] decode(String s) throws IOException {
		try {
			return Base64.getDecoder().decode(s.replaceAll("[ \t\r\n]", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
