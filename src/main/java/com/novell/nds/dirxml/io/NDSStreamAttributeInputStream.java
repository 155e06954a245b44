/*
 * Reads a stream attribute of a directory object as an InputStream using JClient positional reads.
 * Each constructor duplicates the given context, may resolve and authenticate to a named object,
 * and opens the stream with openStream, whose result is the stream size. read, skip, mark and
 * reset move or use the long position pos against that size. close closes the stream and frees the
 * copied context, finalize calls close, and JClient failures surface as IOException.
 */
package com.novell.nds.dirxml.io;

import java.io.IOException;
import java.io.InputStream;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JClient;

/**
 * This class provides an InputStream interface to an NDS attribute.
 */
public class NDSStreamAttributeInputStream extends InputStream
{

	public NDSStreamAttributeInputStream(JCContext jcc, String attrName)
		throws IOException
	{
		try
		{
			// This stream owns the duplicated context and frees it, while the caller keeps its
			// own.
			this.context = jcc.duplicate ();
			size = openStream (this.context, attrName, 1);
		}
		catch (JCException ex)
		{
			// The context is null here if duplicate itself threw.
			if (this.context != null)
			{
				this.context.free ();
				this.context = null;
			}
			throw new IOException (ex.toString ());
		}
	}

	public NDSStreamAttributeInputStream(JCContext jcc, String objectName, String attrName)
		throws IOException
	{
		try
		{
			this.context = jcc.duplicate ();
			// Resolving and authenticating on the copy happens before the open, so the attribute
			// is opened on that object.
			this.context.resolve (131138, objectName);
			this.context.authenticate ();
			size = openStream (this.context, attrName, 1);
		}
		catch (JCException ex)
		{
			if (this.context != null)
			{
				this.context.free ();
				this.context = null;
			}
			throw new IOException (ex.toString ());
		}
	}

	public int available ()
		throws IOException
	{
		return (int)(size - pos);
	}

	public void close ()
		throws IOException
	{
		size = 0;
		pos = 0;

		try
		{
			// context is null after the first close, so later calls, including the one from
			// finalize, do nothing but reset size and pos.
			if (this.context != null)
			{
				JClient.closeStream (this.context);
				this.context.free ();
				this.context = null;
			}
		}
		catch (JCException ex)
		{
			throw new IOException (ex.toString ());
		}
		super.close ();
	}

	public void finalize ()
		throws Throwable
	{
		try
		{
			close ();
		}
		catch (IOException ex)
		{
		}
		super.finalize ();
	}

	public void mark (int readlimit)
	{
		// Reads take the position explicitly, so reset only has to restore pos, and readlimit is
		// not needed.
		mark = pos;
	}

	public boolean markSupported ()
	{
		return true;
	}

	//
	// Retries the open on certain error codes, waiting 500 ms between tries.
	//
	public static long openStream (JCContext jcc, String attrName, int mode)
		throws JCException
	{
		long result = 0;

		// Up to 60 retries means at most 61 open attempts and about 30 seconds of sleeping; other
		// error codes are rethrown at once.
		int retries = 60;
		for (;;)
		{
			try
			{
				result = JClient.openStream (jcc, attrName, mode);
				break; // Out of for loop
			}
			catch (JCException ex)
			{
				int ec = ex.getErrorCode ();
				if ((retries-- > 0) && ((ec == -255) || (ec == -128) || (ec == -162)))
				{
					try
					{
						// An interrupt only cuts the wait short, and the retry still happens.
						Thread.sleep(500);
					}
					catch (InterruptedException ignored)
					{
					}
				}
				else
				{
					throw ex;
				}
			}
		}
		return result;
	}

	public int read ()
		throws IOException
	{
		byte [] b = new byte[1];
		if (read (b, 0, 1) != 1) return -1;
		return b[0] & 0xFF;
	}

	public int read (byte[] b, int off, int len)
		throws IOException
	{
		int result = -1;
		// A read of no bytes reads nothing and is not the end of data.
		if (len == 0) return 0;
		try
		{
			// readStream reads at pos and takes no array offset, so for a nonzero off the bytes go
			// into a temporary array and are then copied to off.
			if (off == 0)
			{
				result = (int)JClient.readStream (context, pos, len, b);
				// Zero bytes returned is taken as end of stream.
				if (result == 0) return -1;
			}
			else
			{
				byte [] input = new byte[len];
				result = (int)JClient.readStream (context, pos, len, input);
				if (result == 0) return -1;

				System.arraycopy (input, 0, b, off, result);
			}
		}
		catch (Exception ex)
		{
			throw new IOException (ex.toString ());
		}
		// pos advances by the count actually read and becomes the offset for the next readStream.
		pos += result;
		return result;
	}

	public void reset ()
		throws IOException
	{
		// After close sets size to 0, reset fails for any mark above 0.
		if (mark > size) throw new IOException ();
		pos = mark;
	}

	public long skip (long n)
		throws IOException
	{
		// Example: with pos 10 and size 15, skip(20) moves to 15 and returns 5.
		if (pos + n > size) n = size - pos;
		pos += n;
		return n;
	}

	private JCContext context;
	private long size;
	private long pos;
	private long mark;
}
