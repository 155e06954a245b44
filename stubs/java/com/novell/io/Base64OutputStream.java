// Stand-in for com.novell.io.Base64OutputStream: only the static encode, on java.util.Base64.
package com.novell.io;

import java.util.Base64;

public class Base64OutputStream
{
	/** ASCII base64 with padding and no line breaks. */
	public static byte[] encode(byte[] b) {return Base64.getEncoder().encode(b);}
}
