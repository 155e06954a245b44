/*
 * Builds an SNMP trap and sends it over UDP. The constructor stores the PDU as an ASN1Value, which
 * is a context-class value holding the enterprise OID, the local host's address, the generic and
 * specific types, a time-ticks value and the variable bindings. Each send overload ends in the
 * byte-array overload. That overload wraps the PDU in a sequence with version 0 and the community,
 * encodes it, prints its hex to stderr and sends it as one datagram. main builds and sends one
 * trap from command-line arguments.
 */
package com.novell.nds.dirxml.engine.error;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Represents an SNMP trap object.
 */
public class SNMPTrap {

   public static final int SNMP_UDP_TRAP_PORT	= 162;

   public static final String SNMP_DEFAULT_COMMUNITY = "public";

   /**
    * Because the PDU's value is an ASN1Value array, encodeIdentifier adds the constructor bit, so
    * the identifier byte is 0x80 | 0x20 | 4 = 0xA4.
    */
   public static final int TRAP_PDU_TAG		= 4;

   // the PDU
   protected ASN1Value pdu;

   /**
    * Creates an SNMP trap object with the supplied parameters.
    */
   public SNMPTrap(int[] enterprise, int genericType, int specificType, int timestamp, ASN1Value[] variableBindings) throws IOException {
      initPDU(enterprise, genericType, specificType, timestamp, variableBindings);
   }

   /**
    * Prints each byte as a space and two hex digits, eight bytes per line; the check after the
    * loop prints a final partial line.
    */
   private static void dump(byte[] buffer) {
      String line = "";
      int i;
      for (i = 0; i < buffer.length; i++) {
         line += " " + hex(buffer[i]);
         if ((i + 1) % 8 == 0) {
            System.err.println(line);
            line = "";
         }
      }
      if (line.length() > 0) System.err.println(line);
   }

   static final String[] digits = {
      "0", "1", "2", "3",
      "4", "5", "6", "7",
      "8", "9", "A", "B",
      "C", "D", "E", "F"
   };
   
   /**
    * The byte is sign-extended before the shift, so the mask keeps only the high nibble. For
    * example, (byte) 0xA4 gives A then 4, which is "A4".
    */
   private static String hex(byte b) {
      return digits[(b >>> 4) & 0xF] + digits[b & 0xF];
   }

   /**
    * Creates the PDU object with the supplied parameters.
    */
   protected void initPDU(int[] enterprise, int genericType, int specificType, int timestamp, ASN1Value[] variableBindings) throws IOException {
      // The InetAddress.getLocalHost lookup can throw, which is why the constructor declares
      // IOException.
      pdu = new ASN1Value(
	ASN1Value.CLASS_CONTEXT,
	TRAP_PDU_TAG,
	new ASN1Value[] {
	   new ASN1Value(enterprise),						// enterprise
	   new ASN1Value(ASN1Value.CLASS_APPLICATION, ASN1Value.TAG_SMI_IPADDRESS, InetAddress.getLocalHost().getAddress()),	// agent-addr ::= ipaddress
	   new ASN1Value(genericType),						// generic trap type
	   new ASN1Value(specificType),						// specific trap type
	   new ASN1Value(ASN1Value.CLASS_APPLICATION, ASN1Value.TAG_SMI_TIMETICKS, new Integer(timestamp)),						// time stamps
	   new ASN1Value(variableBindings)					// variable bindings
	}
      );
   }

   /**
    * Arguments are host, community, dotted enterprise OID, generic type, specific type, time
    * ticks, then optional pairs of dotted OID and value.
    */
   public static void main(String[] args) {
      String host			= "127.0.0.1";
      String	community	= SNMP_DEFAULT_COMMUNITY;
      int[]	enterprise 	= null;
      int		genericTrap	= 0;
      int		specificTrap	= 0;
      int		timeticks	= 0;
      ASN1Value[] variableBindings = new ASN1Value[0];
      int		vbCount		= 0;
      
      try {
         host		= args[0];
         community	= args[1];
         enterprise	= ASN1Value.parseOID(args[2]);
         genericTrap	= Integer.parseInt(args[3]);
         specificTrap	= Integer.parseInt(args[4]);
         timeticks	= Integer.parseInt(args[5]);
         if (args.length > 6) {
            // Each binding takes two arguments after the first six, so a value must follow every
            // variable id.
            vbCount = (args.length - 6) / 2;
            variableBindings = new ASN1Value[vbCount];
            for (int i = 6, j = 0; i < args.length; i += 2, j += 1) {
               int[] oid = ASN1Value.parseOID(args[i]);
               try {
                  // Integer.decode accepts decimal, 0x or # hex and leading-zero octal. Any other
                  // text makes a NumberFormatException, and the binding becomes an octet string of
                  // the argument's bytes.
                  variableBindings[j] = new ASN1Value(oid, Integer.decode(args[i + 1]));
               } catch(NumberFormatException e) {
                  variableBindings[j] = new ASN1Value(oid, args[i + 1].getBytes());
               }
            }
         }
         new SNMPTrap(
            enterprise,
            genericTrap,
            specificTrap,
            timeticks,
            variableBindings).send(
               InetAddress.getByName(host),
               community);
      } catch (IOException e) {
         System.err.println(e.toString());
      } catch (Exception e) {
         // Missing arguments, a bad OID or bad numbers land here. IOExceptions from the lookup or
         // the send print only their message.
         e.printStackTrace();
         System.err.println("Usage: usage: java SNMPTrap <host> <community> <enterprise> <genericType> <specificType> <timestamp> [<variable id> <variable value>]*");
      }
   }

   /**
    * Sends the SNMP trap message.
    */
   public void send(InetAddress host) throws IOException {
      send(host, SNMP_DEFAULT_COMMUNITY, SNMP_UDP_TRAP_PORT);
   }

   /**
    * Sends the SNMP trap message.
    */
   public void send(InetAddress host, String community) throws IOException {
      send(host, community, SNMP_UDP_TRAP_PORT);
   }

   /**
    * Sends the SNMP trap message.
    */
   public void send(InetAddress host, String community, int port) throws IOException {
      // The community string becomes bytes in the platform default charset and is then encoded as
      // an octet string.
      send(host, community.getBytes(), port);
   }

   /**
    * Sends the SNMP trap message.
    */
   public void send(InetAddress host, byte[] community) throws IOException {
      send(host, community, SNMP_UDP_TRAP_PORT);
   }

   /**
    * Sends the SNMP trap message.
    */
   public void send(InetAddress host, byte[] community, int port) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // With version 0, the version element encodes as the three bytes 02 01 00.
      new ASN1Value(
	new ASN1Value[] {
	   new ASN1Value(0),		// version
	   new ASN1Value(community),		// communityName
	   pdu
	}
      ).encode(out);

      byte[] buffer = out.toByteArray(); 
      dump(buffer);
      // Each call opens its own socket and closes it after sending the single datagram.
      DatagramSocket socket = new DatagramSocket();
      socket.send(new DatagramPacket(buffer, buffer.length, host, port));
      socket.close();
   }
}
