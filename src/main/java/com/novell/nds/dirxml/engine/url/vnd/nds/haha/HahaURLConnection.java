/*
 * Serves a local file through a URL connection and unmasks its bytes as they are read. connect
 * opens the file named by the URL's file part once and wraps it in HahaInputStream, and
 * getInputStream calls connect first, so callers need not call it. HahaInputStream XORs each byte
 * with a running mask that starts at 222 and is rebuilt from each unmasked byte and its position,
 * so every byte must pass through in order. mark, reset and skip keep that mask and position in
 * step with the wrapped stream.
 */
package com.novell.nds.dirxml.engine.url.vnd.nds.haha;

import com.novell.nds.dirxml.engine.url.NDSURLConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 ** URL access to masked <code>application/octet-stream</code> data
 ** stored in a local file.
 **/
public class HahaURLConnection
	extends NDSURLConnection
{

	public HahaURLConnection(URL url)
	{
		super(url);
	}

	public void connect()
		throws IOException
	{
		if (connected == false) {
			// The file part is used as a path as it stands, without decodeURL, unlike the stream
			// and xds connections.
			String f = url.getFile();
			inputStream = new HahaInputStream(new FileInputStream(f));
			connected = true;
		}
	}

	public int getContentLength()
	{
		return (-1);
	}

	public String getContentType()
	{
		return ("application/octet-stream");
	}

	public InputStream getInputStream()
		throws IOException
	{
		// connect does nothing after its first call, so every call returns the same stream.
		connect();
		return (inputStream);
	}

	private InputStream inputStream;

	//-----------------------------------------------------------------------//

	private static class HahaInputStream
		extends InputStream
	{

		HahaInputStream(InputStream in)
		{
			is = in;
		}

		public int available()
			throws IOException
		{
			return (is.available());
		}

		public void close()
			throws IOException
		{
			is.close();
		}

		public synchronized void mark(int readLimit)
		{
			// The mask and position are saved with the wrapped stream's mark because unmasking a
			// byte depends on every byte before it, and reset without them would unmask from the
			// wrong state.
			saveMask = mask;
			savePos = pos;
			is.mark(readLimit);
		}

		public boolean markSupported()
		{
			return (is.markSupported());
		}

		public int read()
			throws IOException
		{
			int b;

			b = is.read();
			if (b != -1) {
				b ^= mask;
				// The next mask depends on the unmasked byte and the position.
				if ((b & 128) != 0) {
					// Example: at pos 0 with the starting mask 222, a stored 0 unmasks to 222,
					// whose high bit is set, so the next mask is 222 ^ 0 = 222.
					mask = b ^ (pos & 255);
				}
				else {
					// With the high bit clear, the position is inverted instead: an unmasked 65 at
					// pos 0 gives mask 65 ^ 255 = 190.
					mask = b ^ (255 - (pos & 255));
				}
				pos++;
			}

			return (b);
		}

		public int read(byte[] b)
			throws IOException
		{
			return (this.read(b, 0, b.length));
		}

		public int read(byte[] b, int off, int len)
			throws IOException
		{
			int n;
			int i;

			// The wrapped read may return fewer than len bytes, and only those n are unmasked; a
			// result of -1 or 0 leaves the mask and position unchanged.
			n = is.read(b, off, len);
			if (n > 0) {
				i = off;
				for (int k = 0; k < n; k++) {
					b[i] ^= (byte)mask;
					if ((b[i] & 128) != 0) {
						// b[i] is signed here, so only its low 8 bits go into the mask, as in read().
						mask = (b[i] & 255) ^ (pos & 255);
					}
					else {
						mask = b[i] ^ (255 - (pos & 255));
					}
					pos++;
					i++;
				}
			}

			return (n);
		}

		public synchronized void reset()
			throws IOException
		{
			is.reset();
			mask = saveMask;
			pos = savePos;
		}

		public long skip(long n)
			throws IOException
		{
			int b;
			int len;
			byte buf[];
			int previous;

			previous = pos;
			buf = new byte[(n < 2048) ? (int)n : 2048];

			// Bytes are read and unmasked in chunks of at most 2048 rather than skipped in the
			// wrapped stream, so the mask chain still advances across them; the loop stops early
			// at end of file.
			while (n > 0) {
				len = (n < buf.length) ? (int)n : buf.length;
				b = read(buf, 0, len);
				if (b == -1) {
					break;
				}
				n -= b;
			}

			// The count comes from the position change, so it equals the bytes actually read, and
			// n of 0 returns 0.
			return (pos - previous);
		}

		private InputStream is;
		private int mask = 222;
		private int pos; // = 0
		private int saveMask;
		private int savePos;

	}

}
