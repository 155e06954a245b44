package com.novell.nds.dirxml.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 ** Describes output data streams that support conversion of primitive types
 ** to and from little-endian byte order.
 **
 ** @see EndianInput
 **/
public interface
EndianOutput
	extends DataOutput
{

	/**
	 ** Writes a 16-bit <code>short</code> using two bytes,
	 ** with the LSB first followed by the MSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeLoHiShort(
		int s) throws IOException;

	/**
	 ** Writes a 32-bit <tt>int</tt> using four bytes,
	 ** with the LSB first followed by the MSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeLoHiInt(
		int i) throws IOException;

	/**
	 ** Writes a 64-bit <code>long</code> using eight bytes,
	 ** with the LSB first followed by the MSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeLoHiLong(
		long l) throws IOException;

	/**
	 ** Writes an ordered sequence of characters
	 ** representing a zero terminated string.
	 ** The string is writen LSB byte first followed by MSB byte.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeLoHiChars(
		String value) throws IOException;

	/**
	 ** Writes a 16-bit <code>short</code> using two bytes,
	 ** with the MSB first followed by the LSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeHiLoShort(
		int s) throws IOException;

	/**
	 ** Writes a 32-bit <code>int</code> using four bytes,
	 ** with the MSB first followed by the LSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeHiLoInt(
		int i) throws IOException;

	/**
	 ** Writes a 64-bit <code>long</code> using eight bytes,
	 ** with the MSB first followed by the LSB.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeHiLoLong(
		long l) throws IOException;

	/**
	 ** Writes an ordered sequence of characters
	 ** representing a zero terminated string.
	 ** The string is writen MSB byte first followed by the LSB byte.
	 *
	 ** @exception		java.io.IOException
	 **					Propagated from the underlying implementation.
	 **/
	public void writeHiLoChars(
		String value) throws IOException;

}
