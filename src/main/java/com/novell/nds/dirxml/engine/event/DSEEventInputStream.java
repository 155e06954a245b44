package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.io.EndianInputStream;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the inputstream used internally by DirXML to perform buffer
 * read operations.
 * It is not meant to be used by Drivers.
 */
public class DSEEventInputStream extends InputStream implements DataInput  {
	/**
	 * Every read delegates to this stream. Only readChar, readChars, readInt, readLong and
	 * readShort look at loHi. The other reads, including readDouble, readFloat, readLine and
	 * readUTF, pass straight through.
	 */
	private     EndianInputStream endianStream;
	/**
	 * When true, the LoHi readers of endianStream are used; otherwise the HiLo readers are used.
	 */
	private	    boolean loHi;
	
  /**
   * Create a <code>DSEEventInputStream</code> object with 
   * the specified buffer, position, length, and endian.
   * For use by XDS only.
   */	
	public DSEEventInputStream(byte [] buf, int pos, int len, boolean loHi) {
		this.loHi = loHi;
		// pos and len limit the readable part of buf, so reads start at pos and end after len
		// bytes.
		endianStream = new EndianInputStream(buf, pos, len);
		return;
	}
  /**
   * Create a <code>DSEEventInputStream</code> object with the specified
   * buffer and endian.  This call presumes pos = 0 and 
   * len = buf.length.
   * For use by XDS only.
   */	
	public DSEEventInputStream(byte [] buf, boolean loHi) {
		// A null buf fails here with NullPointerException from buf.length, before any stream is
		// built.
		this(buf, 0, buf.length, loHi);
		return;
	}

  /**
   * Advances the stream to the next four byte boundary.
   * For use by XDS only.
   * @exception java.io.IOException
   */	
	public final void align32() throws IOException {		
		// The value constructors call this after variable length data so the next field starts
		// aligned. For example, offset 18 becomes 20, and offset 20 stays 20.
		endianStream.align32();
	}
  /**
   * Returns the number of bytes that can be read (or skipped over) from
   * this input stream.
   * For use by XDS only.
   */	
	public synchronized int available() {
		// Only available, read, reset and skip lock this object. The typed reads below do not.
		return endianStream.available();
	}
  /**
   * Marks the current position in this input stream. A subsequent call to
   * the reset method repositions this stream at the last marked position
   * so that subsequent reads re-read the same bytes.
   * For use by XDS only.
   */
	public void mark(int readLimit) {
		endianStream.mark(readLimit);
	}
  /**
   * Tests if this input stream supports the mark and reset methods. 
   * @return true if this stream supports the mark and reset methods;
   * false otherwise.
   */	
	public boolean markSupported() {
		return endianStream.markSupported();
	}
  /**
   * Reads the next byte of data from this input stream. The value byte
   * is returned as an int in the range 0 to 255. If no byte is available
   * because the end of the stream has been reached, the value -1 is returned.
   * For use by XDS only.
   */	
	public synchronized int read() {
		// Returns -1 at the end of the readable region instead of throwing.
		return endianStream.read();
	}
/**
   * Reads up to 'len' bytes into the byte array 'buf'
   * starting at the offset 'pos'.
   * For use by XDS only.
   * @param buf the buffer of bytes in which to read the input stream into.
   * @param pos the offset to indicate the starting position of where to
   *               store the input data.
   * @param len    Number of bytes to read in and store into the buffer at pos.
   * @return number of bytes read
   */
	public synchronized int read(byte [] buf, int pos, int len) {
		return endianStream.read(buf, pos, len);
	}
  /**
   * See the general contract of the <code>readBoolean</code>
   * method of <code>DataInput</code>.
   *
   * @return     the <code>boolean</code> value read.
   * @exception IOException   if an I/O error occurs.
   */	
  public final boolean readBoolean() throws IOException {
		return endianStream.readBoolean();
	}
  /**
   * See the general contract of the <code>readByte</code>
   * method of <code>DataInput</code>.
   *
   * @return     the next byte of this stream as a signed 8-bit
   *             <code>byte</code>.
   * @exception IOException   if an I/O error occurs.
   */	
  public final byte readByte() throws IOException {
		return endianStream.readByte();
	}
  /**
   * Reads a two byte character in this stream's byte order.
   *
   * @return     the next two bytes of this stream as a <code>char</code>.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final char readChar() throws IOException {
		// Both bytes are consumed either way. loHi only decides which byte is the high one.
		if (loHi) {
			return endianStream.readLoHiChar();
		} else {
			return endianStream.readHiLoChar();
		}		
	}
  /**
   * Reads a character string in this stream's byte order.
   *
   * @return     the string read.
   * @exception  IOException   if an I/O error occurs.
   */	
  public String readChars() throws IOException {
		// The string layout is whatever endianStream expects. Only the byte order of each
		// character is chosen here.
		if (loHi) {
			return endianStream.readLoHiChars();
		} else {
			return endianStream.readHiLoChars();
		}		
	}
  /**
   * See the general contract of the <code>readDouble</code>
   * method of <code>DataInput</code>.
   *
   * @return     the next eight bytes of this stream as a <code>double</code>.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final double readDouble() throws IOException {
		return endianStream.readDouble();
	}
  /**
   * See the general contract of the <code>readFloat</code>
   * method of <code>DataInput</code>.
   *
   * @return     the next four bytes of this stream as a <code>float</code>.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final float readFloat() throws IOException {
		return endianStream.readFloat();	
	}
  /**
   * See the general contract of the <code>readFully</code>
   * method of <code>DataInput</code>.
   *
   * @param b the buffer into which the data is read.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final void readFully(byte [] b) throws IOException {
		endianStream.readFully(b);
		return;
	}
  /**
   * See the general contract of the <code>readFully</code>
   * method of <code>DataInput</code>.
   *
   * @param b the buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the number of bytes to read.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final void readFully(byte [] b, int off, int len) throws IOException {
		endianStream.readFully(b, off, len);
		return; 
	}  
  /**
   * Reads a four byte integer in this stream's byte order.
   *
   * @return     the next four bytes of this stream, interpreted as an
   *             <code>int</code>.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final int readInt() throws IOException {
		// Every value constructor reads its length words and fields through this method, so loHi
		// must match the byte order the buffer was written in. With a mismatch, a length of 4
		// reads as 67108864.
		if (loHi) {
			return endianStream.readLoHiInt();
		} else {
			return endianStream.readHiLoInt();
		}		
	}
  /**
   * See the general contract of the <code>readLine</code>
   * method of <code>DataInput</code>.
   *
   * @return     the next line of text from this stream.
   * @exception  IOException  if an I/O error occurs.
   */	
  public String readLine() throws IOException {
		return endianStream.readLine();
	}
  /**
   * Reads an eight byte integer in this stream's byte order.
   *
   * @return     the next eight bytes of this stream, interpreted as a
   *             <code>long</code>.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final long readLong() throws IOException {
		// Eight bytes are consumed. loHi decides whether the first byte read is the lowest or the
		// highest.
		if (loHi) {
			return endianStream.readLoHiLong();
		} else {
			return endianStream.readHiLoLong();
		}	
	}
  /**
   * Reads a two byte integer in this stream's byte order.
   *
   * @return     the next two bytes of this stream, interpreted as a
   *             <code>short</code>.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final short readShort() throws IOException {
		if (loHi) {
			return endianStream.readLoHiShort();
		} else {
			return endianStream.readHiLoShort();
		}		
	}


  /**
   * See the general contract of the <code>readUTF</code>
   * method of <code>DataInput</code>.
   *
   * @return     a Unicode string.
   * @exception  IOException   if an I/O error occurs.
   */	
  public String readUTF() throws IOException {
		return endianStream.readUTF();
	}
/**
 * See the general contract of the <code>readUnsignedByte</code>
 * method of <code>DataInput</code>.
 *
 * @return     the next byte of this stream as an unsigned 8-bit
 *             <code>int</code>.
 * @exception  IOException   if an I/O error occurs.
 */
	public final int readUnsignedByte() throws IOException {
		return endianStream.readUnsignedByte();
	}
/**
 * See the general contract of the <code>readUnsignedShort</code>
 * method of <code>DataInput</code>.
 *
 * @return     the next two bytes of this stream as an unsigned 16-bit
 *             <code>int</code>.
 * @exception  IOException   if an I/O error occurs.
 */
	public final int readUnsignedShort() throws IOException {
		return	endianStream.readChar();
	}
  /**
   * Repositions this stream to the position at the time the
   * mark method was last called on this input stream.
   * For use by XDS only.
   */
	public synchronized void reset() {	
		// Returns to the position saved by the last mark call. The readLimit passed to mark is
		// handled by endianStream.
		endianStream.reset();
		return;
	}
  /**
   * Skips over and discards n bytes of data from this input stream. The skip
   * method may end up skipping over some smaller number of bytes, possibly 0.
   * For use by XDS only.
   * @param n the number of bytes to skip.
   * @return the number of bytes actually skipped.
   */
	public synchronized long skip(long n) {
		// May skip fewer than n bytes, for example when fewer remain. Callers must use the
		// returned count.
		return endianStream.skip(n);
	}
  /**
   * See the general contract of the <code>skipBytes</code>
   * method of <code>DataInput</code>.
   *
   * @param       n   the number of bytes to be skipped.
   * @return      the number of bytes actually skipped.
   * @exception  IOException   if an I/O error occurs.
   */	
  public final int skipBytes(int n) throws IOException{
		return endianStream.skipBytes(n);
	}
}
