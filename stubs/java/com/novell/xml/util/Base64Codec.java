// Stand-in for the XML library's Base64 codec, handed on to java.util.Base64 (no line wrapping; whitespace ignored on decode).
package com.novell.xml.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Codec {
	public static byte[] decode(String s) throws IOException {
		try {
			return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		}
		catch (IllegalArgumentException e) {
			throw new IOException("bad Base64 data: " + e.getMessage());
		}
	}

	public static byte[] encode(byte[] b) {
		return Base64.getEncoder().encode(b);
	}
}
