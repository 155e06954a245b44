package com.novell.nds.dirxml.engine.error;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents an ASN1 encoded object.
 * Caveats: 
 * - only encoding; decoding is a bit harder than encoding in general
 * - supports only a reduced value type set
 */
public class ASN1Value {

   // masks for the ASN1Value type.
   public static final int CLASS_MASK		 	= 0xC0;
   /**
    * Encoding sets this bit only for values held as ASN1Value[], whatever their class or tag.
    */
   public static final int CONSTRUCTOR_MASK	 	= 0x20;
   public static final int TAG_MASK 			= 0x1F;

   // classes for the ASN1Value type
   public static final int CLASS_UNIVERSAL      = 0x00;
   public static final int CLASS_APPLICATION    = 0x40;
   public static final int CLASS_CONTEXT        = 0x80;
   public static final int CLASS_PRIVATE        = 0xC0;

   // tags for the ASN1Value content
   public static final int CONSTRUCTOR          = 0x20;

   public static final int TAG_ZERO             = 0x00;
   public static final int TAG_BOOLEAN          = 0x01;
   public static final int TAG_INTEGER          = 0x02;
   public static final int TAG_BIT_STRING       = 0x03;
   public static final int TAG_OCTET_STRING     = 0x04;
   public static final int TAG_NULL             = 0x05;
   public static final int TAG_OBJECT_IDENTIFIER = 0x06;
   public static final int TAG_OBJECT_DESCRIPTOR = 0x07;
   public static final int TAG_EXTERNAL         = 0x08;
   public static final int TAG_REAL             = 0x09;
   public static final int TAG_ENUMERATED       = 0x0a;
   public static final int TAG_SEQUENCE         = 0x10;
   public static final int TAG_SEQUENCE_OF      = TAG_SEQUENCE;
   public static final int TAG_SET              = 0x11;
   public static final int TAG_SET_OF           = TAG_SET;
   public static final int TAG_NUMERIC_STRING   = 0x12;
   public static final int TAG_PRINTABLE_STRING = 0x13;
   public static final int TAG_TELETEX_STRING   = 0x14;
   public static final int TAG_T61_STRING       = TAG_TELETEX_STRING;
   public static final int TAG_VIDEOTEX_STRING  = 0x15;
   public static final int TAG_IA5_STRING       = 0x16;
   public static final int TAG_UTC_TIME         = 0x17;
   public static final int TAG_GENERALIZED_TIME = 0x18;
   public static final int TAG_GRAPHIC_STRING   = 0x19;
   public static final int TAG_VISIBLE_STRING   = 0x1a;
   public static final int TAG_ISO646_STRING    = TAG_VISIBLE_STRING;
   public static final int TAG_GENERAL_STRING   = 0x1b;

   // tag number special values
   public static final int TAG_LONG_FORM        = TAG_MASK;

   // SMI tags for the ASN1Value content: (application-wide)
   public static final int TAG_SMI_IPADDRESS    = 0x00;
   public static final int TAG_SMI_COUNTER      = 0x01;
   public static final int TAG_SMI_GAUGE        = 0x02;
   public static final int TAG_SMI_TIMETICKS    = 0x03;
   public static final int TAG_SMI_OPAQUE       = 0x04;

   /**
    * Every constructor assigns both fields, so these starting values are always replaced.
    */
   protected int tagClass = ASN1Value.CLASS_UNIVERSAL;
   protected int tag = ASN1Value.TAG_ZERO;
   protected Object value;

   /**
    * Creates an SNMP ASN1Value object for arbitrary content.
    */
   public ASN1Value(int tagClass, int tag, Object value) {
      this.tagClass = tagClass;
      this.tag = tag;
      this.value = value;
   }

   /**
    * Creates an SNMP ASN1Value object for byte content.
    */
   public ASN1Value(byte i) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_INTEGER;
      value = new Byte(i);
   }

   /**
    * Creates an SNMP ASN1Value object for character content.
    */
   public ASN1Value(char c) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_INTEGER;
      value = new Character(c);
   }

   /**
    * Creates an SNMP ASN1Value object for integer content.
    */
   public ASN1Value(int i) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_INTEGER;
      value = new Integer(i);
   }

   /**
    * Creates an SNMP ASN1Value object for long content.
    */
   public ASN1Value(long l) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_INTEGER;
      value = new Long(l);
   }

   /**
    * Creates an SNMP ASN1Value object for string content.
    */
   public ASN1Value(String s) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_GENERAL_STRING;
      if (s == null) {
         value = null;
      } else {
         value = new String(s);
      }
   }

   /**
    * Creates an SNMP ASN1Value object for boolean content.
    */
   public ASN1Value(boolean b) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_BOOLEAN;
      value = new Boolean(b);
   }

   /**
    * Creates an SNMP ASN1Value object for binary content.
    */
   public ASN1Value(byte[] b) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_OCTET_STRING;
      if (b == null) {
         value = null;
      } else {
         // The array is copied, so later changes to the caller's array do not change what is
         // encoded.
         value = new byte[b.length];
         System.arraycopy(b, 0, value, 0, b.length);
      }
   }

   /**
    * Creates an SNMP ASN1Value object for OID content.
    */
   public ASN1Value(int[] oid) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_OBJECT_IDENTIFIER;
      if (oid == null) {
         value = null;
      } else {
         value = new int[oid.length];
         System.arraycopy(oid, 0, value, 0, oid.length);
      }
   }

   /**
    * For convenience, creates an SNMP ASN1Value object with a sequence of an OID and a single element,
    * as used for the variable bindings of an SNMP message.
    */
   public ASN1Value(int[] oid, Object content) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_SEQUENCE_OF;

      // Fails with ClassCastException for content of any other type, including null and Character.
      ASN1Value elementId = new ASN1Value(oid);
      ASN1Value element = null;
      if (content instanceof Byte) {
         element = new ASN1Value(((Byte)content).byteValue());
      } else if (content instanceof Integer) {
         element = new ASN1Value(((Integer)content).intValue());
      } else if (content instanceof Long) {
         element = new ASN1Value(((Long)content).longValue());
      } else if (content instanceof Boolean) {
         element = new ASN1Value(((Boolean)content).booleanValue());
      } else if (content instanceof String) {
         element = new ASN1Value(((String)content));
      } else if (content instanceof byte[]) {
         element = new ASN1Value(((byte[])content));
      } else if (content instanceof int[]) {
         element = new ASN1Value(((int[])content));
      } else if (content instanceof ASN1Value[]) {
         element = new ASN1Value(((ASN1Value[])content));
      } else {
         throw new ClassCastException("invalid content class");
      }
      
      // Two-element sequence: the OID first, then the value.
      value = new ASN1Value[] {elementId, element};
   }

   /**
    * Creates an SNMP ASN1Value object with a sequence
    * of heterogeneous elements.
    */
   public ASN1Value(ASN1Value[] value) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_SEQUENCE_OF;
      if (value == null) {
         this.value = null;
      } else {
         this.value = new ASN1Value[value.length];
         System.arraycopy(value, 0, this.value, 0, value.length);
      }
   }

   /**
    * Creates an SNMP ASN1Value object with a sequence
    * of heterogeneous typed elements.
    */
   public ASN1Value(Vector value) {
      tagClass = ASN1Value.CLASS_UNIVERSAL;
      tag = ASN1Value.TAG_SEQUENCE_OF;
      if (value == null) {
         this.value = null;
      } else {
         this.value = new ASN1Value[value.size()];
         // Every element must be an ASN1Value, or copyInto throws ArrayStoreException.
         value.copyInto((ASN1Value[]) this.value);
      }
   }

   /**
    * Writes identifier, length and content. The value's Java type picks the content encoding,
    * while tag and class only shape the identifier. A null value becomes a zero length with no
    * content.
    */
   public void encode(OutputStream stream) throws IOException {
      encodeIdentifier(stream);
      if (value instanceof Byte) {
         encodeContent(stream, ((Byte) value).longValue());
      } else if (value instanceof Integer) {
         encodeContent(stream, ((Integer) value).longValue());
      } else if (value instanceof Long) {
         encodeContent(stream, ((Long) value).longValue());
      } else if (value instanceof Character) {
         encodeContent(stream, ((Character) value).charValue());
      } else if (value instanceof Boolean) {
         encodeContent(stream, ((Boolean) value).booleanValue());
      } else if (value instanceof String) {
         encodeContent(stream, (String) value);
      } else if (value instanceof byte[]) {
         encodeContent(stream, (byte[]) value);
      } else if (value instanceof int[]) {
         encodeContent(stream, (int[]) value);
      } else if (value instanceof ASN1Value[]) {
         encodeContent(stream, (ASN1Value[]) value);
      } else if (value == null) {
         stream.write(0);
      } else {
         throw new ClassCastException("invalid content class");
      }

   }

   // writes i as base-128 digits, most significant first, with the high bit set on all but the last
   protected void encodeBase128(OutputStream stream, int i) throws IOException {
      // A 32-bit value needs at most five 7-bit digits. Example: 300 is 2*128+44, written 0x82
      // 0x2C. A negative int is treated as unsigned and takes all five digits.
      int[] bytes = new int[5];
      int index = 4;
      do {
         bytes[index--] = i & 0x7f;
         i >>>= 7;
      } while (i != 0);

      // Step back to the most significant digit written.
      index++;
      while (index < 4) {
         stream.write(bytes[index++] | 0x80);
      }
      stream.write(bytes[index]);
   }

   protected void encodeContent(OutputStream stream, long i) throws IOException {
      int[]  bytes = new int[8];
      int index = 7;
      // k is the sign fill, so the loop stops once the remaining bits are all sign. The result is
      // the shortest two's complement form. Zero still yields one 0x00 byte.
      long j = i, k = (i < 0) ? -1L : 0L;
      do {
         bytes[index--] = (int) (j & 0xff);
         j >>= 8;
      } while (j != k);

      // A leading byte whose top bit contradicts the sign gets a pad byte. Example: 128 becomes 00
      // 80, and -129 becomes FF 7F. Padding occurs only below eight bytes, so the index never goes
      // under zero.
      if (i < 0) {
         if ((bytes[index + 1] & 0x80) == 0) {
            bytes[index--] = 0xff;
         }
      } else {
         if ((bytes[index + 1] & 0x80) != 0) {
            bytes[index--] = 0;
         }
      }
      // 7 - index is the number of bytes filled.
      encodeLength(stream, 7 - index);

      index++;
      while (index < 8) {
         stream.write(bytes[index++]);
      }
   }

   protected void encodeContent(OutputStream stream, String s) throws IOException {
      // getBytes uses the platform default charset, so the length counts encoded bytes, not
      // characters.
      encodeContent(stream, s.getBytes());
   }

   protected void encodeContent(OutputStream stream, boolean value) throws IOException {
      encodeLength(stream, 1);
      stream.write(value ? 0xFF : 0x00);
   }

   protected void encodeContent(OutputStream stream, byte[] value) throws IOException {
      encodeLength(stream, value.length);
      stream.write(value);
   }

   protected void encodeContent(OutputStream stream, int[] oid) throws IOException {
      byte[] subidentifiers = null;
      // The first two arcs share one subidentifier. Example: 1.3.6 starts with 40*1+3 = 43, and
      // 2.100 gives 180, written in base-128 digits as 81 34. The array needs at least two arcs.
      int firstSubidentifier = 40 * oid[0] + oid[1];
      ByteArrayOutputStream first = new ByteArrayOutputStream();
      encodeBase128(first, firstSubidentifier);
      int l = first.size();

      if (oid.length > 2) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         for (int i = 2; i < oid.length; i++) {
            // Each arc after the second uses base-128 digits.
            encodeBase128(out, oid[i]);
         }
         subidentifiers = out.toByteArray();
         l += subidentifiers.length;
      }
      encodeLength(stream, l);
      first.writeTo(stream);
      if (subidentifiers != null) {
         stream.write(subidentifiers);
      }
   }

   /**
    * Children are encoded into a buffer first, because the length must come before the content. A
    * null element throws NullPointerException.
    */
   protected void encodeContent(OutputStream stream, ASN1Value[] value) throws IOException {
      byte[] buffer = null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < value.length; i++) {
         value[i].encode(out);
      }
      buffer = out.toByteArray();
      encodeLength(stream, buffer.length);
      stream.write(buffer);
   }

   protected void encodeIdentifier(OutputStream stream) throws IOException {
      int classBits = tagClass;
      if (value instanceof ASN1Value[]) {
         classBits |= ASN1Value.CONSTRUCTOR;
      }
      // Tags 0 to 30 fit in the low five bits. Larger tags set all five bits and follow with
      // base-128 digits.
      if (tag < TAG_LONG_FORM) {
         stream.write(classBits | tag);
      } else {
         stream.write(classBits | TAG_LONG_FORM);
         encodeBase128(stream, tag);
      }
   }

   /**
    * Short form for lengths under 128. Example: 300 is written 82 01 2C.
    */
   protected void encodeLength(OutputStream stream, int l) throws IOException {
      if (l < 128) {
         stream.write(l);
      } else {
         // long form: count of length bytes with the high bit set, then the length bytes
         int[] bytes = new int[4];
         int index = 3;
         int i = l;
         // Leading zero bytes are dropped, and four bytes cover any int.
         while (i != 0) {
            bytes[index--] = i & 0xff;
            i >>>= 8;
         }
         stream.write((3 - index) | 0x80);

         while (++index < 4) {
            stream.write(bytes[index]);
         }
      }
   }

   public int getTag() {
      return tag;
   }

   public int getTagClass() {
      return tagClass;
   }

   /**
    * Returns the held object itself, so changing a returned array changes later encodings.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Returns an int array containing the OID components
    * of the dotted string parameter.
    */
   public static int[] parseOID(String dotString) throws NumberFormatException {
      // Empty tokens are skipped, so "1..3" and ".1.3" give {1, 3}. A non-numeric part throws
      // NumberFormatException.
      StringTokenizer tokenizer = new StringTokenizer(dotString, ".");
      int cTokens = tokenizer.countTokens();
      int[] rval = new int[cTokens];
      for (int i = 0; i < cTokens; i++) {
         rval[i] = Integer.parseInt(tokenizer.nextToken());
      }
      return rval;
   }

   // --- setters for the object attributes

   public void setTag(int tag) {
      this.tag = tag;
   }

   public void setTagClass(int tagClass) {
      this.tagClass = tagClass;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
