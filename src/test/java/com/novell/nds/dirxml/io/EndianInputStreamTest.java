/*
 * Exercises EndianInputStream on hand-built records: ints, shorts and longs in low-high and
 * high-low order, NUL-terminated UTF-16 strings that grow past their buffer, 32-bit alignment,
 * length-prefixed strings, and the end of data set by an offset and a length.
 */
package com.novell.nds.dirxml.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;

import org.junit.jupiter.api.Test;

/** Reading event-record primitives in either byte order. */
class EndianInputStreamTest {
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {b[i] = (byte) v[i];}
		return b;
	}

	@Test
	void readsARecordInBothByteOrders() throws Exception {
		byte[] rec = bytes(0xEE, 0xEE, 0xEE, 0xEE,      // skipped by the offset
			0x78, 0x56, 0x34, 0x12,   0x12, 0x34, 0x56, 0x78,   0xFE, 0xFF,
			'a', 0, 'b', 0, 'c', 0, 0, 0,   0, 0,             // "abc", NUL, then pad to 4
			0, 0, 0, 4, 0, 'h', 0, 'i',   0x99);
		// Offset 4 and length 28 end the stream at index 32. That covers 10 bytes of numbers, 8
		// for "abc" and its NUL, 2 skipped by align32, then a length of 4 and the four bytes of
		// "hi", which leaves 0x99 outside.
		EndianInputStream in = new EndianInputStream(rec, 4, 28);
		assertEquals(0x12345678, in.readLoHiInt());
		assertEquals(0x12345678, in.readHiLoInt());
		assertEquals(-2, in.readLoHiShort());
		assertEquals("abc", in.readLoHiChars());
		in.align32();
		assertEquals("hi", in.readHiLoString());
		assertEquals(0, in.available(), "the length given stops the stream before the last byte");
		assertThrows(EOFException.class, in::readLoHiShort);
	}

	@Test
	void longsReverseByteForByte() throws Exception {
		byte[] b = bytes(1, 2, 3, 4, 5, 6, 7, 8);
		assertEquals(0x0102030405060708L, new EndianInputStream(b).readHiLoLong());
		assertEquals(0x0807060504030201L, new EndianInputStream(b).readLoHiLong());
	}

	@Test
	void nulTerminatedStrings() throws Exception {
		assertNull(new EndianInputStream(bytes(0xFF, 0xFF)).readLoHiChars(), "0xFFFF first means no string");
		assertEquals("", new EndianInputStream(bytes(0, 0)).readHiLoChars());

		byte[] big = new byte[600 * 2 + 2];
		for (int i = 0; i < 600; i++) {big[2 * i] = 0; big[2 * i + 1] = (byte) ('a' + i % 26);}
		String s = new EndianInputStream(big).readHiLoChars();
		assertEquals(600, s.length(), "grows past its 256-char buffer");
		assertEquals('a' + 599 % 26, s.charAt(599));

		// 'x',0 gives x and 0,0 ends the string; the lone 'y' then reaches the end with no
		// terminator.
		EndianInputStream in = new EndianInputStream(bytes('x', 0, 0, 0, 'y'));
		assertEquals("x", in.readLoHiChars());
		assertThrows(EOFException.class, in::readLoHiChars, "no terminator before the end");
	}
}
