/*
 * Dumps an event cache file from the command line. It reads a header, optionally skips the block
 * of records already processed, then reads length-prefixed records one at a time and prints every
 * field of each. main parses the options and positions the stream, getRecord cuts the stream into
 * whole records using getInt for the length, and CacheEntry parses one record and prints it. The
 * static offset is shared state: main keeps it at the input position of the record being parsed.
 * dump reads it to turn the record's relative string offsets into absolute positions, so main
 * advances it only after dump has run.
 */
package com.novell.nds.dirxml.engine.event;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;

final public class CacheWalker
{
	/**
	 * Action names indexed by the numeric action code; dump falls back to index 0 for any code
	 * outside this table.
	 */
	static final String[] actions = {
		"Unknown",
		"VR_START_XACTION",
		"VR_ABORT",
		"VR_COMMIT",
		"VR_ADD_OBJ",
		"VR_DEL_OBJ",
		"VR_MOVE_OBJ",
		"VR_MOVE_DEST_OBJ",
		"VR_RENAME_OBJ",
		"VR_ADD_VALUE",
		"VR_DELETE_VALUE",
		"VR_DRIVER_STATE_CHANGE",
		"VR_PUBSUB_FILTER_CHANGE",
		"VR_ADD_ASSOCIATION_VALUE",
		"VR_DELETE_ASSOCIATION_VALUE",
		"VR_OVERFLOW_MARKER",
		"VR_RESYNC_ENTRY",
		"VR_MIGRATE_APP",
		"VR_REQUEST_RESYNC",
	};

	/**
	 * Absolute input position of the current record's first byte, kept up to date by main and read
	 * by dump.
	 */
	static int offset;

	/**
	 * Builds a 32-bit int from the first four bytes of b, masking each to 0..255 so a negative
	 * byte does not sign-extend into the higher bits. For bytes 01 02 03 04 the big-endian result
	 * is 0x01020304 and the little-endian one is 0x04030201; bytes past index 3 are ignored.
	 */
	static int getInt(
		final byte [] b, final boolean le)
	{
		final int b0 = b[0] & 0xff;
		final int b1 = b[1] & 0xff;
		final int b2 = b[2] & 0xff;
		final int b3 = b[3] & 0xff;

		if (!le)
		{
			return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
		}
		else
		{
			return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
		}
	}

	/**
	 * Skips n bytes by reading them, since standard input may be a pipe, on which skip fails.
	 */
	static void skip(
		final InputStream is, long n) throws IOException
	{
		final byte [] b = new byte [4096];
		int k;

		// Stops early without error when input ends, so fewer than n bytes may be consumed; the
		// min with the buffer length keeps each read inside the buffer and within int range.
		while (n > 0 && (k = is.read(b, 0, (int) Math.min(n, b.length))) != -1)
		{
			n -= k;
		}
	}

	/**
	 * Reads one record whose first four bytes hold its length. Returns null at a clean end of
	 * input, and also on a short read after printing a message. Reads wait for the whole
	 * record, since a pipe may deliver it in parts.
	 */
	static byte [] getRecord(
		final InputStream is, final boolean le) throws IOException
	{
		final byte [] hdr = new byte [4];
		final int n = is.readNBytes(hdr, 0, 4);

		if (n != 4)
		{
			if (n != 0)
			{
				System.err.println("Unexpected end of file");
			}
			return null;
		}

		// The length field is rounded up to a multiple of four so the next record starts on a
		// 32-bit boundary: a length of 13 gives (13+3)&~3 = 16, and 16 stays 16. The returned
		// array includes the four header bytes.
		final int size = (getInt(hdr, le) + 3) & ~3;
		final byte [] b = new byte [size];

		// The header is copied in so the record array begins with its own length, which CacheEntry
		// reads back as iSize.
		System.arraycopy(
			hdr, 0, b, 0, 4);

		if (is.readNBytes(b, 4, size-4) != size - 4)
		{
			System.err.println("Unexpected end of file");
			return null;
		}
		return b;

	} // getRecord()

	/**
	 * Options may come in any order, and only the last -le or -be takes effect. A second file name
	 * or an unknown dash option prints usage and exits.
	 */
	public static void main(final String args[])
	{
		try
		{
			String fileName = null;
			boolean le = true;
			boolean skipPurged = true;
			int startOffset = -1;

			for (int i = 0; i < args.length; i++)
			{
				if (args[i].equalsIgnoreCase("-be"))
				{
					le = false;
				}
				else if (args[i].equalsIgnoreCase("-le"))
				{
					le = true;
				}
				else if (args[i].equalsIgnoreCase("-all"))
				{
					skipPurged = false;
				}
				else if (args[i].equalsIgnoreCase("-offset"))
				{
					// If -offset is the last argument, args[i] throws inside the try and usage
					// runs. Integer.decode accepts decimal, 0x hex or leading-zero octal, so 0x100
					// gives 256.
					i++;

					try
					{
						startOffset = Integer.decode(args[i]).intValue();
					}
					catch (Throwable t)
					{
						usage();
					}
				}
				else if (args[i].startsWith("-"))
				{
					usage();
				}
				else if (fileName == null)
				{
					fileName = args[i];
				}
				else
				{
					usage();
				}
			}

			final InputStream is = fileName != null
				? new FileInputStream(fileName)
				: System.in;

			// A start offset bypasses the header completely, so it has to point at the first byte
			// of a record.
			if (startOffset != -1)
			{
				skip(is, startOffset);
				offset = startOffset;
			}
			else
			{
				// Without -offset the header is eight bytes: four skipped here, then a four-byte
				// purged-space count that is read or skipped below. offset counts both so that
				// record offsets stay absolute.
				skip(is, 4);
				offset += 4;

				if (skipPurged)
				{
					final byte [] b = new byte [4];
					final int n = is.readNBytes(b, 0, 4);
					offset += 4;

					if (n != 4)
					{
						if (n != 0)
						{
							System.err.println("Unexpected end of file");
						}
						return;
					}

					System.out.println("Skipping purged records");

					// The count is in the chosen byte order and gives the number of bytes of
					// already processed records after the header; skipping them leaves the stream
					// at the first remaining record.
					final int purgedSpace = getInt(b, le);
					skip(is, purgedSpace);
					offset += purgedSpace;
				}
				else
				{
					skip(is, 4);
					offset += 4;
				}
			}

			byte [] b;

			// Each record is dumped before offset advances, so its Offset line shows where the
			// record starts; an empty or short read from getRecord ends the loop.
			while ((b = getRecord(is, le)) != null)
			{
				(new CacheEntry(b, le)).dump();
				offset += b.length;
			}
		}
		catch (Throwable t)
		{
			// Any failure, including a file that cannot be opened, is printed, and main then
			// returns normally.
			t.printStackTrace();
		}

	} // main()

	/**
	 * Ends the process with System.exit(0) after printing, so argument parsing never resumes after
	 * a bad argument.
	 */
	private static void usage()
	{
		System.err.println("Usage: java com.novell.nds.dirxml.engine.event.CacheWalker [-le |-be] <input_file>");
		System.err.println("    -le          input is little endian (default)");
		System.err.println("    -be          input is big endian");
		System.err.println("    -all         show all events (including those already processed)");
		System.err.println("    input_file   name of the file containing the input cache file (default=stdin)");
		System.exit(0);

	} // usage()

	/**
	 * Parsed form of one record: fifteen fixed 32-bit header fields, then the strings and value
	 * they refer to. rObjType through rAttrVal hold offsets relative to the record start, and zero
	 * means the item is absent.
	 */
	static class CacheEntry
	{
		public int 		iSize;
		public int 		rObjType;
		public int 		rObjName;
		public int 		rAppId;
		public int 		rNewObjName;
		public int 		rAttrName;
		public int 		rAttrVal;
		public int 		iEventVersion;
		public int 		iAction;
		public int 		iAssociationState;
		public int 		iClassId;
		public int 		iEntryId;
		public long 		lTimeStamp;
		public int 		iEventCount;
		public int 		iSyntax;
		public String 	strDN;
		public String 	strAppId;
		public String 	strNewDN;
		public String 	strAttrName;
		public String 	strClassName;
		public DSEAttributeValue attrVal;

		public byte [] blob;

		public CacheEntry(
			final DSEEventInputStream cacheStream)
		{
			try
			{
				// The header fields are read in this fixed order; reordering any of them would
				// shift every later field.
				iSize = cacheStream.readInt();
				rObjType = cacheStream.readInt();
				rObjName = cacheStream.readInt();
				rAppId = cacheStream.readInt();
				rNewObjName = cacheStream.readInt();
				rAttrName = cacheStream.readInt();
				rAttrVal = cacheStream.readInt();
				iEventVersion = cacheStream.readInt();
				iAction = cacheStream.readInt();
				iAssociationState = cacheStream.readInt();
				iClassId = cacheStream.readInt();
				iEntryId = cacheStream.readInt();
				// Masking keeps the timestamp unsigned, so a stored -1 becomes 4294967295 rather
				// than a negative long.
				lTimeStamp = 0xFFFFFFFFL & cacheStream.readInt();
				iEventCount = cacheStream.readInt();
				iSyntax = cacheStream.readInt();

				strClassName = null;
				strDN = null;
				strNewDN = null;
				strAttrName = null;
				attrVal = null;
				blob = null;

				// The strings are read one after another rather than by seeking to their offsets,
				// so the stream must hold them in this order, each padded by align32. The offset
				// values only decide whether each string is present.
				if (rObjType != 0)
				{
					strClassName = cacheStream.readChars();
					cacheStream.align32();
				}

				if (rObjName != 0)
				{
					strDN = cacheStream.readChars();
					cacheStream.align32();
				}

				if (rAppId != 0)
				{
					strAppId = cacheStream.readChars();
					cacheStream.align32();
				}

				// Only one branch runs. A new DN takes precedence, then an attribute name whose
				// value is decoded by iSyntax; only when neither is present does a bare value
				// become raw bytes.
				if (rNewObjName != 0)
				{
					strNewDN = cacheStream.readChars();
					cacheStream.align32();
				}
				else if (rAttrName != 0)
				{
					strAttrName = cacheStream.readChars();
					cacheStream.align32();
					attrVal = DSEAttributeValueFactory.createValue(
									iSyntax, cacheStream, strAttrName);
				}
				else if (rAttrVal != 0)
				{
					/**
					* Need to set this CacheEntry to a 'blob'...
					**/
					attrVal = DSEAttributeValueFactory.createValue(
						9, cacheStream, "");
					// Syntax 9 selects DSEOctetString in DSEAttributeValueFactory, which this cast
					// depends on. The bytes are kept in blob and attrVal is cleared, so dump
					// prints no value for them.
					blob = ((DSEOctetString)attrVal).getOctets();
					attrVal = null;
				}
			}
			catch (final Exception e)
			{
				// A parse failure is printed along with whatever fields were already set and is
				// not rethrown, so main goes on to the next record.
				dump();
				e.printStackTrace();
			}
		}

		/**
		* Object reconstructing constructor
		**/
		public CacheEntry(
			final byte [] cacheBlob, final boolean le)
		{
			// Passes the byte-order flag to the stream that all header ints and strings are read
			// through.
			this(new DSEEventInputStream(cacheBlob, le));
		}

		void dump()
		{
			final String hdr1 = "Offset:                  ";
			final String hdr2 = "Size:                    ";
			final String hdr3 = "Class string offset:     ";
			final String hdr4 = "DN string offset:        ";
			final String hdr5 = "AppId string offset:     ";
			final String hdr6 = "New DN string offset:    ";
			final String hdr7 = "Attr name string offset: ";
			final String hdr8 = "Attr value offset:       ";
			final String hdr9 = "EventVersion:            ";
			final String hdrA = "Action:                  ";
			final String hdrB = "AssociationState:        ";
			final String hdrC = "ClassId:                 ";
			final String hdrD = "EntryId:                 ";
			final String hdrE = "TimeStamp:               ";
			final String hdrF = "EventCount:              ";
			final String hdrG = "Syntax:                  ";
			final String hdrH = "DN:                               ";
			final String hdrI = "AppId:                            ";
			final String hdrJ = "NewDN:                            ";
			final String hdrK = "AttrName:                         ";
			final String hdrL = "ClassName:                        ";
			final String hdrM = "Value:                            ";

			// Offset comes from the shared static, so it is only correct while main has not yet
			// moved it past this record.
			System.out.println(hdr1 + displayInt(offset));
			System.out.println(hdr2 + displayInt(iSize));
			// Each offset line shows the relative offset and, when it is nonzero, the absolute
			// position offset + relative. For a record at 0x100 with relative 0x40, the second
			// part shows 320 (0x140).
			System.out.println(hdr3 + displayInt(rObjType) + (rObjType == 0 ? " (not present)" : displayInt(offset + rObjType)));
			System.out.println(hdr4 + displayInt(rObjName) + (rObjName == 0 ? " (not present)" : displayInt(offset + rObjName)));
			System.out.println(hdr5 + displayInt(rAppId) + (rAppId == 0 ? " (not present)" : displayInt(offset + rAppId)));
			System.out.println(hdr6 + displayInt(rNewObjName) + (rNewObjName == 0 ? " (not present)" : displayInt(offset + rNewObjName)));
			System.out.println(hdr7 + displayInt(rAttrName) + (rAttrName == 0 ? " (not present)" : displayInt(offset + rAttrName)));
			System.out.println(hdr8 + displayInt(rAttrVal) + (rAttrVal == 0 ? " (not present)" : displayInt(offset + rAttrVal)));
			System.out.println(hdr9 + displayInt(iEventVersion));
			// An action code outside the table, negative or above 18, prints as Unknown instead of
			// throwing.
			System.out.println(hdrA + displayInt(iAction)
				+ actions[iAction >= 0 && iAction < actions.length ? iAction : 0]);
			System.out.println(hdrB + displayInt(iAssociationState));
			System.out.println(hdrC + displayInt(iClassId));
			System.out.println(hdrD + displayInt(iEntryId));
			// The stored value is in seconds, so it is scaled to milliseconds for Date; the int
			// cast shows the raw 32 bits.
			System.out.println(hdrE + displayInt((int)lTimeStamp) + new Date(lTimeStamp*1000).toString());
			System.out.println(hdrF + displayInt(iEventCount));
			System.out.println(hdrG + displayInt(iSyntax));
			System.out.println(hdrH + strDN);
			System.out.println(hdrI + strAppId);
			System.out.println(hdrJ + strNewDN);
			System.out.println(hdrK + strAttrName);
			System.out.println(hdrL + strClassName);
			System.out.println(hdrM + attrVal);
			System.out.println("---------------------------------------------------------------");
		}

		/**
		 * Returns the absolute position base + relOffset formatted by displayInt, or " (not
		 * present)" when relOffset is zero.
		 */
		static String displayAbsOffset(
			final int base, final int relOffset)
		{
			return relOffset == 0 ? " (not present)" : displayInt(base + relOffset);
		}

		static String displayInt(final int i)
		{
			// Decimal is right-aligned in 10 columns and hex in 14. For example, 255 gives seven
			// spaces and 255, then six spaces and "  (0xff)". Negative values show as
			// two's-complement hex, so -1 appears as ffffffff.
			return rightAlign(Integer.toString(i, 10), 10) + rightAlign("  (0x" + Integer.toHexString(i) + ")", 14);
		}

		static String rightAlign(
			final String s, final int w)
		{
			final StringBuffer b = new StringBuffer(16);
			// A string longer than w makes prefixLength negative, so the loop adds nothing and the
			// text comes back whole rather than cut.
			final int prefixLength = w - s.length();

			for (int i = 0; i < prefixLength; i++)
			{
				b.append(' ');
			}

			b.append(s);
			return b.toString();
		}
 	}
}
