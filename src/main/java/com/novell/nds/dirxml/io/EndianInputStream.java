package com.novell.nds.dirxml.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads primitives in either byte order from a byte array. The DataInput methods go through a
 * DataInputStream wrapped around this stream, so both share one position and the HiLo methods read
 * big-endian.
 */
public class
EndianInputStream
	extends InputStream
	implements EndianInput
{

	public
	EndianInputStream(
		byte b[]) {
		this(b, 0, b.length);
	}

	public
	EndianInputStream(
		byte b[],
		int offset,
		int length) {
		this.buffer = b;
		this.position = offset;
		// count is clamped to the array length, so a length running past the end is cut short.
		// Example: 10 bytes, offset 4 and length 20 give count 10.
		this.count = Math.min(offset + length, b.length);
		this.dis = new DataInputStream(this);
	}

	//-----------------------------------------------------------------------//
	//	InputStream methods.												 //
	//-----------------------------------------------------------------------//

	public synchronized int
	available() {
		return (this.count - this.position);
	}

	public void
	mark(int readAheadLimit) {
		// The whole buffer is in memory, so readAheadLimit is ignored.
		this.mark = this.position;
	}

	public boolean
	markSupported() {
		return (true);
	}

	public synchronized int
	read() {
		return ((this.position < this.count) ?
			(this.buffer[this.position++] & 0xFF) : -1);
	}

	public synchronized int
	read(
		byte b[],
		int off,
		int len) {
		// At end this returns -1 even when len is 0; otherwise len is clamped to what remains.
		if ((position) >= this.count) {
			return (-1);
		}
		if ((position) + len > this.count) {
			len = this.count - position;
		}
		if (len <= 0) {
			return (0);
		}
		System.arraycopy(buffer, position, b, off, len);
		position += len;
		return (len);
	}

	public synchronized void
	reset() {
		// Before any mark, this goes back to index 0, not to offset.
		this.position = this.mark;
	}

	public synchronized long
	skip(
		long n) {
		// Clamps to the remaining bytes; a negative n moves nothing and returns 0.
		if (this.position + n > this.count) {
			n = this.count - this.position;
		}
		if (n < 0) {
			return (0);
		}
		this.position = (int)(this.position + n);
		return (n);
	}

	//-----------------------------------------------------------------------//
	//	DataInput methods.													 //
	//-----------------------------------------------------------------------//

	public final boolean
	readBoolean()
	throws IOException {
		return (this.dis.readBoolean());
	}

	public final byte
	readByte()
	throws IOException {
		return (this.dis.readByte());
	}

	public final char
	readChar()
	throws IOException {
		return (this.dis.readChar());
	}

	public final double
	readDouble()
	throws IOException {
		return (this.dis.readDouble());
	}

	public final float
	readFloat()
	throws IOException {
		return (this.dis.readFloat());
	}

	public final void
	readFully(
		byte b[])
	throws IOException {
		this.dis.readFully(b);
	}

	public final void
	readFully(
		byte b[],
		int offset,
		int length)
	throws IOException {
		if (length < 0) {
			throw (new IndexOutOfBoundsException());
		}
		this.dis.readFully(b, offset, length);
	}

	public final int
	readInt()
	throws IOException {
		return (this.dis.readInt());
	}

	public String
	readLine()
	throws IOException {
		return (this.dis.readLine());
	}

	public final long
	readLong()
	throws IOException {
		return (this.dis.readLong());
	}

	public final short
	readShort()
	throws IOException {
		return (this.dis.readShort());
	}

	public String
	readUTF()
	throws IOException {
		return (this.dis.readUTF());
	}

	public final int
	readUnsignedByte()
	throws IOException {
		return (this.dis.readUnsignedByte());
	}

	public final int
	readUnsignedShort()
	throws IOException {
		return (this.dis.readUnsignedShort());
	}

	public final int
	skipBytes(
		int n)
	throws IOException {
		return (this.dis.skipBytes(n));
	}

	//-----------------------------------------------------------------------//
	//	EndianInput methods.												 //
	//-----------------------------------------------------------------------//

	/*-----------------------------------------------------------------------//
	 ** Advances the read position to the next 32-bit boundary.
	 *-----------------------------------------------------------------------*/
	public final void
	align32()
	throws IOException {
		// Rounds up to a multiple of 4, counted from the start of the array rather than from
		// offset. Example: 5 becomes 8 and 8 stays 8. The position may pass count, after which
		// reads return -1.
		this.position = (this.position + 3) & ~3;
	}

	/*-----------------------------------------------------------------------//
	 ** Does nothing for this stream.
	 ** <p>
	 ** @see #align32
	 *-----------------------------------------------------------------------*/
	public final void
	unpad(
		int len)
	throws IOException {
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a char using two bytes, the LSB first followed by the MSB.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final char
	readLoHiChar()
	throws IOException {
		int a = read();
		int b = read();
		if ((b | a) < 0)
			throw (new EOFException());
		// Example: bytes 0x34 then 0x12 give 0x1234. The OR is negative only if either read hit
		// end of data.
		return ((char)((b << 8) + a));
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a zero terminated sequence of (lohi bytes ordered) charaters
	 ** into a string.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final String
	readLoHiChars()
	throws IOException {
		char[] chars;
		char[] chars2;
		int count;
		int maxCount;
		int b;

		// charsBuffer is reused across calls and only grows; each call writes from index 0.
		chars = this.charsBuffer;
		if (chars == null) {
			chars = this.charsBuffer = new char[256];
		}
		maxCount = chars.length;
		count = 0;
		
		while (true) {
			// A 0 unit ends the string. A 0xFFFF unit does too, since the short reads as -1, and
			// as the first unit it yields null instead of an empty string. End of data throws
			// EOFException.
			switch (b = readLoHiShort()) {
				case -1:
				case 0:
					if ((b == -1) && (count == 0)) {
						return (null);
					}
					else {
						return (String.copyValueOf(chars, 0, count));
					}
			}
			// maxCount counts free slots. When none remain the buffer grows by 256, and maxCount
			// is set one short for the slot about to be filled. Example: at count 256 the new
			// array holds 512 and maxCount becomes 255.
			if (--maxCount < 0) {
				chars2 = new char[count + 256];
				maxCount = chars2.length - count - 1;
				System.arraycopy(this.charsBuffer, 0, chars2, 0, count);
				chars = this.charsBuffer = chars2;
			}
			chars[count++] = (char)b;
		}
	}

	/*-----------------------------------------------------------------------//
	 ** Reads an int using four bytes, the LSB first followed by the MSB.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final int
	readLoHiInt()
	throws IOException {
		int a = read();
		int b = read();
		int c = read();
		int d = read();
		if ((d | c | b | a) < 0)
			throw (new EOFException());
		// Example: bytes 0x78 0x56 0x34 0x12 give 0x12345678.
		return ((d << 24) + (c << 16) + (b << 8) + a);
	}

	/*-----------------------------------------------------------------------//
	 ** Reads an long using eight bytes, built from two LSB-first ints.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final long
	readLoHiLong()
	throws IOException {
		// The first int read becomes the low 32 bits, masked to stay unsigned so its sign does
		// not spill into the high half.
		return ((readLoHiInt() & 0xFFFFFFFFL) + ((long)readLoHiInt() << 32));
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a short using two bytes, the LSB first followed by the MSB.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final short
	readLoHiShort()
	throws IOException {
		int a = read();
		int b = read();
		if ((b | a) < 0)
			throw (new EOFException());
		return ((short)((b << 8) + a));
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a char using MSB byte first followed by the LSB byte.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final char
	readHiLoChar()
	throws IOException {
		return (dis.readChar());
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a zero terminated sequence of (hilo bytes ordered) charaters
	 ** into a string.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final String
	readHiLoChars()
	throws IOException {
		char[] chars;
		char[] chars2;
		int count;
		int maxCount;
		int b;

		chars = this.charsBuffer;
		if (chars == null) {
			chars = this.charsBuffer = new char[256];
		}
		maxCount = chars.length;
		count = 0;
		
		while (true) {
			// Same terminator and growth rules as readLoHiChars, with big-endian units read
			// through dis.
			switch (b = dis.readShort()) {
				case -1:
				case 0:
					if ((b == -1) && (count == 0)) {
						return (null);
					}
					else {
						return (String.copyValueOf(chars, 0, count));
					}
			}
			if (--maxCount < 0) {
				chars2 = new char[count + 256];
				maxCount = chars2.length - count - 1;
				System.arraycopy(this.charsBuffer, 0, chars2, 0, count);
				chars = this.charsBuffer = chars2;
			}
			chars[count++] = (char)b;
		}
	}

	/*-----------------------------------------------------------------------//
	 ** Reads an int using MSB byte first followed by the LSB byte.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final int
	readHiLoInt()
	throws IOException {
		return (dis.readInt());
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a long using MSB byte first followed by the LSB byte.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final long
	readHiLoLong()
	throws IOException {
		return (dis.readLong());
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a short using MSB byte first followed by the LSB byte.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final short
	readHiLoShort()
	throws IOException {
		return (dis.readShort());
	}

	/*-----------------------------------------------------------------------//
	 ** Reads a length tagged (hilo bytes ordered) string.
	 **
	 ** @exception	java.io.IOException
	 **				Propagated from the underlying implementation.
	 *-----------------------------------------------------------------------*/
	public final String
	readHiLoString()
	throws IOException {
		// The prefix is a byte count, halved to get chars, so an odd count leaves its last byte
		// unread. A zero count returns null, and a negative one throws NegativeArraySizeException.
		char[] chars = new char[this.dis.readInt() / 2];
		int i;
		for (i=0; i < chars.length; i++)
			chars[i] = (char)this.dis.readShort();
		return (i == 0 ? null : String.copyValueOf(chars, 0, i));
	}

	//-----------------------------------------------------------------------//
	//	EndianInputStream variables.										 //
	//-----------------------------------------------------------------------//

	protected byte buffer[];
	protected int position;
	protected int mark;
	protected int count;

	private DataInputStream dis;
	private char[] charsBuffer;

}
