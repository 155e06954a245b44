package com.novell.nds.dirxml.io;

import java.io.DataInput;
import java.io.IOException;

/**
 ** Describes input data streams that support conversion of primitive types
 ** to and from little-endian byte order.
 **
 ** @see EndianOutput
 **/
public interface
EndianInput
	extends DataInput
{

	/**
	 ** Reads a 16-bit <code>char</code> using two bytes,
	 ** with the LSB first followed by the MSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public char readLoHiChar()
	throws IOException;

	/**
	 ** Reads a 32-bit <code>int</code> using four bytes,
	 ** with the LSB first followed by the MSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public int readLoHiInt()
	throws IOException;

	/**
	 ** Reads a 64-bit <code>long</code> using eight bytes,
	 ** with the LSB first followed by the MSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public long readLoHiLong()
	throws IOException;

	/**
	 ** Reads a 16-bit <code>short</code> using two bytes,
	 ** with the LSB first followed by the MSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public short readLoHiShort()
	throws IOException;

	/**
	 ** Reads a char using MSB byte first followed by the LSB byte.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public char readHiLoChar()
	throws IOException;

	/**
	 ** Reads an int using MSB byte first followed by the LSB byte.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public int readHiLoInt()
	throws IOException;

	/**
	 ** Reads a long using MSB byte first followed by the LSB byte.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public long readHiLoLong()
	throws IOException;

	/**
	 ** Reads a short using MSB byte first followed by the LSB byte.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public short readHiLoShort()
	throws IOException;

}
