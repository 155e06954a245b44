/*
 * Shared helpers for the DSE attribute value classes: they build "value" elements with a type
 * attribute, read such elements back into strings, numbers, byte arrays or named structured
 * components, and wrap native encryption. Structured values are read through validate2 or
 * validate3. These check the type attribute with checkValueType, count the component elements and
 * call checkValueComponents2 or 3 to map each expected name to its document position. String
 * encryption packs chars into little-endian byte pairs, runs the native cipher and Base64-encodes
 * the result; string decryption undoes those steps in reverse.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.util.Base64Codec;
import com.novell.xsl.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// A class with several static utility methods.
public final class DSEUtil {

    /**
     * Marker strings stand for null and the empty string inside encrypted data, so decrypt can
     * give back exactly null or "" after encrypt.
     */
    private static String _NULL_STRING = "<//<null>\\\\>";
    private static String _EMPTY_STRING = "<//<empty>\\\\>";

    // Parses the attribute data as XML and appends it to the parent
    // as a value element of type "xml".
    public static void asXML(
            byte [] nds,
            Element elementParent, 
            String attrName
            ) throws DOMException {

        // Errors are checked via anyErrors before the parsed document is used. They are reported
        // with the attribute name and the parser's message.
        XMLParser parser = XMLParserFactory.newParser();
        Document xmlDoc = parser.parse(new ByteArrayInputStream(nds));
        if (parser.anyErrors()) {
            throw new DOMExceptionImpl(
                "NDS attribute '"
                    + attrName
                    + "' treated as XML failed to parse:\n"
                    + parser.getErrorMsgString());
        }
        
        // A document with no root element adds nothing to the parent.
        if (xmlDoc.getDocumentElement() != null) {
            Document docCaller = elementParent.getOwnerDocument();
            // The parsed root belongs to another document, and DOM does not allow appending nodes
            // owned by a different document. It is therefore cloned into the caller's document
            // first.
            Element elementRoot = (Element) XdsUtil.cloneSubtree(docCaller,xmlDoc.getDocumentElement());
            Element elementValue = docCaller.createElement("value");

            elementValue.setAttribute("type", "xml");
            elementParent.appendChild(elementValue);
            elementValue.appendChild(elementRoot);
        }
    }

    // Check passed values for appropriateness.
    public static void checkValueComponents2(
        String[] strAllowed,
        String[] strSent,
        int[] nValue)
        throws VRDException {
            
        // Every slot starts at -1, so any name left unmatched is caught by the check below.
        for (int i = 0; i < nValue.length; i++) {
            nValue[i] = -1;
        }
    
        // The two sent names must be the two allowed names in either order. nValue[k] ends up as
        // the position in strSent of strAllowed[k], so sent {"b", "a"} against allowed {"a", "b"}
        // gives {1, 0}.
        if (strSent[0].equals(strAllowed[0])) {
            nValue[0] = 0;
            if (strSent[1].equals(strAllowed[1])) {
                nValue[1] = 1;
            }
        }
        else {
            if (strSent[1].equals(strAllowed[0])) {
                nValue[0] = 1;
                if (strSent[0].equals(strAllowed[1])) {
                    nValue[1] = 0;
                }
            }
        }
        if (nValue[0] == -1 || nValue[1] == -1) {
            throw new VRDException(
                VRDException.VR_UNEXPECTED_ATTR_NAME,
                "Invalid name attribute specified"
                + "\n\t"
                + strSent[0]
                + ", "
                + strSent[1]
                + " were specified."
                + "\n\t"
                + strAllowed[0]
                + ", "
                + strAllowed[1]
                + " are allowed.");
        }
    }

    // Check passed values for appropriateness.
    public static void checkValueComponents3(
        String[] strAllowed,
        String[] strSent,
        int[] nValue)
        throws VRDException {
            
        for (int i = 0; i < nValue.length; i++) {
            nValue[i] = -1;
        }
    
        // The nested branches try each placement of strAllowed[0] and then of strAllowed[1],
        // covering all six orderings. nValue[k] becomes the position in strSent of strAllowed[k].
        // For example, sent {"eventId", "seconds", "replicaNumber"} against allowed {"seconds",
        // "replicaNumber", "eventId"} misses at index 0, finds seconds at 1 and replicaNumber at
        // 2, then checks eventId at 0, giving {1, 2, 0}.
        if (strSent[0].equals(strAllowed[0])) {
            nValue[0] = 0;
            if (strSent[1].equals(strAllowed[1])) {
                nValue[1] = 1;
                if (strSent[2].equals(strAllowed[2])) {
                    nValue[2] = 2;
                }
            }
            else {
                if (strSent[2].equals(strAllowed[1])) {
                    nValue[1] = 2;
                    if (strSent[1].equals(strAllowed[2])) {
                        nValue[2] = 1;
                    }
                }
            }
        }
        else {
            if (strSent[1].equals(strAllowed[0])) {
                nValue[0] = 1;
                if (strSent[0].equals(strAllowed[1])) {
                    nValue[1] = 0;
                    if (strSent[2].equals(strAllowed[2])) {
                        nValue[2] = 2;
                    }
                }
                else {
                    if (strSent[2].equals(strAllowed[1])) {
                        nValue[1] = 2;
                        if (strSent[0].equals(strAllowed[2])) {
                            nValue[2] = 0;
                        }
                    }
                }
            }
            else {
                if (strSent[2].equals(strAllowed[0])) {
                    nValue[0] = 2;
                    if (strSent[0].equals(strAllowed[1])) {
                        nValue[1] = 0;
                        if (strSent[1].equals(strAllowed[2])) {
                            nValue[2] = 1;
                        }
                    }
                    else {
                        if (strSent[1].equals(strAllowed[1])) {
                            nValue[1] = 1;
                            if (strSent[0].equals(strAllowed[2])) {
                                nValue[2] = 0;
                            }
                        }
                    }
                }
            }
        }
        // A duplicated or unknown name leaves at least one slot at -1 and raises an
        // unexpected-attribute-name error that lists both sets of names.
        if (nValue[0] == -1 || nValue[1] == -1 || nValue[2] == -1) {
            throw new VRDException(
                VRDException.VR_UNEXPECTED_ATTR_NAME,
                "Invalid name attribute specified"
                + "\n\t"
                + strSent[0]
                + ", "
                + strSent[1]
                + ", "
                + strSent[2]
                + " were specified."
                + "\n\t"
                + strAllowed[0]
                + ", "
                + strAllowed[1]
                + ", "
                + strAllowed[2]
                + " are allowed.");
        }
    }

    // Check passed values for appropriateness.
    public static void checkValueType(String validValue, String xsValue) throws VRDException {
    
        // A missing or empty type is accepted; only a type that is present and differs from
        // validValue fails.
        if (xsValue != null && !xsValue.equals("") && !xsValue.equals(validValue)) {
            throw new VRDException(
                VRDException.VR_UNEXPECTED_ATTR_NAME,
                "Invalid type attribute specified"
                    + "\n\t"
                    + xsValue
                    + " was specified."
                    + "\n\t"
                    + validValue
                    + " is allowed.");
        }
    }
    
    /**
     * Creates a value element with "type=structured" and component elements per the passed
     * name/value arrays.
     */
    public static void createAggregateValueElement(
        Element elementParent,
        String[] strNames,
        String[] strValues) {
            
        Element elementComponent;
        Document docParent = elementParent.getOwnerDocument();
        // The new elements are created by the parent's owner document so they can be appended to
        // the parent.
        Element elementValue = docParent.createElement("value");

        elementValue.setAttribute("type", "structured");
        elementParent.appendChild(elementValue);
        
        // strNames and strValues are parallel arrays, and strValues needs at least as many entries
        // as strNames. Each component gets its name attribute and one text node with the matching
        // value.
        for (int i = 0; i < strNames.length; i++) {
            elementComponent = docParent.createElement("component");
            elementComponent.setAttribute("name", strNames[i]);
            elementValue.appendChild(elementComponent);
            elementComponent.appendChild(docParent.createTextNode(strValues[i]));
        }
    }
    
    /**
     * Creates a value element with "type=<passed value>" and value dictated by the
     * passed value.
     */
    public static void createValueElement(Element elementParent, String strType, String strValue) {
    
        Document docParent = elementParent.getOwnerDocument();
        Element elementValue = docParent.createElement("value");  
        elementValue.setAttribute("type", strType);
        elementParent.appendChild(elementValue);        
        elementValue.appendChild(docParent.createTextNode(strValue));
    }
    
    static String decrypt(String sharedSecret, byte[] key) throws VRDException {
        try {
            String           decryptedSecret;
            byte []          ssNoEncryptionKey;
            // Undoes encrypt(String) in reverse order: Base64 decode, native decryption, then byte
            // pairs back into chars.
            ssNoEncryptionKey = Base64Codec.decode(sharedSecret);
            ssNoEncryptionKey = DSEUtil.decrypt(ssNoEncryptionKey, key);

            // Unpack little-endian byte pairs back into chars.
            char[] chars = new char[ssNoEncryptionKey.length / 2];
            // Each char is low byte | high byte << 8, and the cast to char drops the sign-extended
            // upper bits of the high byte, so bytes 0x41, 0x00 give 'A'. With an odd byte count
            // the last byte is not used.
            for (int i = 0, j = 0; i < chars.length; i++, j += 2) {
                chars[i] = (char) ((ssNoEncryptionKey[j] & 0xff) | ssNoEncryptionKey[j + 1] << 8);
            }
            decryptedSecret   = new String(chars);

            // The markers written by encrypt are mapped back to null and "".
            if (decryptedSecret.equals(_NULL_STRING)) {
                return null;
            } else {
                if (decryptedSecret.equals(_EMPTY_STRING)) {
                    return "";
                } else {
                    return decryptedSecret;
                }
            }
            
        } catch (IOException ioe) {
            throw new VRDException(ioe);
        }
    }
    
    static byte[] decrypt(byte[] ssEncrypted, byte[] key) throws VRDException {

        return s2(ssEncrypted, key);
      }
    
    static String encrypt(String ss, byte[] key) throws VRDException {
        String            encryptedSecret = null;
        String            secretToEncrypt;
        byte []           ssToEncrypt;
        byte []           ssEncrypted;
        
        // Null and empty inputs are replaced by their markers so they survive the cipher and can
        // still be told apart after decryption.
        if (ss == null) {
            secretToEncrypt = _NULL_STRING;
        } else {
            if (ss.length() == 0) {
                secretToEncrypt = _EMPTY_STRING;
            } else {
                secretToEncrypt = ss;
            }
        }
        
        // Pack each char as a little-endian byte pair.
        char[] chars = secretToEncrypt.toCharArray();
        ssToEncrypt = new byte[chars.length * 2];
        // For example, 'A' (0x0041) becomes the bytes 0x41, 0x00.
        for (int i = 0, j = 0; i < chars.length; i++, j += 2) {
            ssToEncrypt[j] = (byte) (chars[i] & 0xff);
            ssToEncrypt[j + 1] = (byte) (chars[i] >> 8 & 0xff);
        }
        ssEncrypted = DSEUtil.encrypt(ssToEncrypt, key);
        // The native output is binary, so it is Base64-encoded to be returned as text.
        encryptedSecret = new String(Base64Codec.encode(ssEncrypted));
        
        return (encryptedSecret);
    }
    
    static byte[] encrypt(byte[] ss, byte[] key) throws VRDException {

        return s1(ss, key);
      }

    public static int hashCode(byte[] ab) {
        
        int i = 0;
        int h = 0;
        
        // A polynomial hash 31 * h + b over signed bytes, so {1, 2} gives 31 * 1 + 2 = 33 and a
        // byte 0xFF adds -1. A null array throws NullPointerException when its length is read.
        for (int j = 0, k = ab.length; j < k; j++) {
            h = 31 * h + ab[i++];
            }
        
        return h;
        
    }

    // Native encryption of a byte array with the given key.
    private static native byte[] s1(byte[] ss, byte[] key) throws VRDException;
    
    // Native decryption of a byte array with the given key.
    private static native byte[] s2(byte[] ssEncrypted, byte[] key) throws VRDException;
    
    // Public utility method to validate a 2-component structured value.
    public static void validate2(
        Element element, 
        String[] strAllowed, 
        int[] nValue, 
        String[] strValues
        ) throws VRDException {
            
        String strSent[] = null;
        // The type must be empty or "structured"; a DOM getAttribute gives "" for an absent
        // attribute, which passes.
        checkValueType("structured", element.getAttribute("type"));

        //
        // Component check
        //
        NodeList nl = element.getElementsByTagName("component");
        // getElementsByTagName counts component elements at any depth below the element, not only
        // its direct children, and exactly two are required.
        if (nl.getLength() == 2) {

            strSent = new String[2];
            strSent[0] = ((Element) nl.item(0)).getAttribute("name");
            strSent[1] = ((Element) nl.item(1)).getAttribute("name");
            checkValueComponents2(strAllowed, strSent, nValue);
            // strValues stays in document order; callers index it through nValue to get each
            // allowed name's text.
            strValues[0] = Util.getXSLStringValue(nl.item(0));
            strValues[1] = Util.getXSLStringValue(nl.item(1));
        } else {

            throw new VRDException(
                VRDException.VR_INVALID_NUM_OF_VAL_COMP,
                "Two component elements are required at this point. "
                    + nl.getLength()
                    + " were specified");
        }
    }

    // Public utility method to validate a 3-component structured value.
    public static void validate3(
        Element element, 
        String[] strAllowed, 
        int[] nValue, 
        String[] strValues
        ) throws VRDException {
            
        String strSent[] = null;
        
        // The same checks as validate2 apply, but with exactly three components. On success
        // strValues holds the texts in document order and nValue maps each allowed name to its
        // index.
        checkValueType("structured", element.getAttribute("type"));

        // Component check.
        NodeList nl = element.getElementsByTagName("component");
        if (nl.getLength() == 3) {

            strSent = new String[3];
            strSent[0] = ((Element) nl.item(0)).getAttribute("name");
            strSent[1] = ((Element) nl.item(1)).getAttribute("name");
            strSent[2] = ((Element) nl.item(2)).getAttribute("name");
            checkValueComponents3(strAllowed, strSent, nValue);
            strValues[0] = Util.getXSLStringValue(nl.item(0));
            strValues[1] = Util.getXSLStringValue(nl.item(1));
            strValues[2] = Util.getXSLStringValue(nl.item(2));

        } else {

            throw new VRDException(
                VRDException.VR_INVALID_NUM_OF_VAL_COMP,
                "Three component elements are required at this point. "
                    + nl.getLength()
                    + " were specified");
        }
    }

    /**
     * Public utility method for converting a number value into
     * a long.
     */
    public static long validateNumber(Element element) 
        throws VRDException {
    
        // The text comes from validateString, so an octet value holding Base64 of the digits is
        // decoded before parsing. Text "42" gives 42, and non-numeric text raises a VRDException.
        String strValue = validateString(element);
    
        try {
            return Long.parseLong(strValue);
        } catch (NumberFormatException e) {
            throw new VRDException(e);
        }
    }
    
    /**
     * Public utility method for converting an octet value into a byte array.
     */
    public static byte[] validateOctet(Element element) throws VRDException {
                
        byte [] result;
    
        //
        // Component check
        //
        NodeList nl = element.getElementsByTagName("component");
        String type = element.getAttribute("type");
    
        // These values are plain text, so any nested component element is an error.
        if (nl.getLength() > 0) {
            throw new VRDException(
                VRDException.VR_INVALID_NUM_OF_VAL_COMP,
                "No component elements are allowed at this point. "
                    + nl.getLength()
                    + " were specified");
        }
    
        String xsValue = Util.getXSLStringValue(element);
    
        // With type "string", text "AB" skips Base64 and yields the UTF-8 bytes 0x41, 0x42.
        if (type.equals("octet")) {  // assume base64-encoded
    
            try {
                result = Base64InputStream.decode(xsValue);
            } catch (IOException e) {
                throw new VRDException(e);
            }
        } else {
            if (type.length() != 0) {  // assume utf-8 encoding
                try {
                    // If the runtime rejects the charset name UTF-8, the UTF8 alias is tried, then
                    // the platform default charset.
                    result = xsValue.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    try {
                        result = xsValue.getBytes("UTF8");   // alternative encoding name
                    } catch (UnsupportedEncodingException e1) {
                        result = xsValue.getBytes();         // default java mapping
                    }
                }
            } else {
                //
                // No type given: try base64 first, then fall back to the text bytes.
                //
                try {
                    // An IOException from the Base64 decoder is the only signal to fall back, so
                    // any untyped text the decoder accepts is returned as decoded bytes.
                    result = Base64InputStream.decode(xsValue);
                } catch (IOException e) {
                    try {
                        result = xsValue.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e2) {
                        try {
                            result = xsValue.getBytes("UTF8");   // alternative encoding name
                        } catch (UnsupportedEncodingException e3) {
                            result = xsValue.getBytes();         // default java mapping
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Public utility method for converting a Value subtype into a String.
     */
    public static String validateString(Element element) throws VRDException {
    
        //
        // Component check
        //
        NodeList nl = element.getElementsByTagName("component");
        String type = element.getAttribute("type");
    
        if (nl.getLength() > 0) {
            throw new VRDException(
                VRDException.VR_INVALID_NUM_OF_VAL_COMP,
                "No component elements are allowed at this point. "
                    + nl.getLength()
                    + " were specified");
        }
    
        String xsValue = Util.getXSLStringValue(element);
    
        // Only octet values are decoded, from Base64 into UTF-8 text. Any other type, or none,
        // returns the element's text as it is.
        if (type.equals("octet")) {  // assume base64-encoded and UTF-8-decoded
            try {
                byte[] tmp = Base64InputStream.decode(xsValue);
                try {
                    // The fallbacks are the same as in validateOctet: the UTF8 alias, then the
                    // default charset.
                    return (new String(tmp, "UTF-8"));
                } catch (Exception e2) {
                    try {
                        return (new String(tmp, "UTF8"));   // alternative encoding name
                    } catch (UnsupportedEncodingException e1) {
                        return (new String(tmp));           // use default java mapping
                    }
                }
            } catch (IOException e) {
                throw new VRDException(e);
            }
        }
    
        return xsValue;
    }
    

}
