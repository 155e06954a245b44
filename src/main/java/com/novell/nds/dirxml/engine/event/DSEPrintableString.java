package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCPRstringValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Delta Sync Mode subclass of a JCPRstringValue.
 *
 * This class stores an attribute value so that the object can be converted to
 * an XML representation or initialized from an XML representation.
 */
public final class DSEPrintableString extends JCPRstringValue
    implements DSEAttributeValue
{
    /**
     * Construct an empty printable string attribute value object with the
     * specified attribute name.
     */
    protected DSEPrintableString (String attrName)
    {
        attributeName =  attrName;
        syntax        =  4;
    }

    /**
     * Construct the value from its binary stream representation.
     */
    protected DSEPrintableString
    (
        DSEEventInputStream in, String attrName
    )
    throws VRDException
    {
        attributeName =  attrName;
        syntax        =  4;

        // The layout is the parent length followed by the character data.
        try
        {
            // Parent length.
            in.readInt();

            // Attribute value.
            this.setString (in.readChars());
            // Leaves the stream on a 32-bit boundary so the next value is read from the right
            // offset.
            in.align32();
        }
        catch (IOException ioe)
        {
            throw new VRDException (ioe);
        }
    }

    /**
     * Construct a DSEPrintableString object from a given JCPRstringValue.
     */
    public DSEPrintableString (JCPRstringValue value)
    {
        super (value.attributeName, value.operation, value.flags,
               value.timestamp, value.getString());
    }

    /**
     * Decrypt the contents of this object. This method should be a NOP if the
     * fields are not encrypted for a specific object.
     *
     * @param     keybuf the key to be used to decrypt the object.
     * @exception VRDException thrown if the decryption failed.
     */
    public void decrypt (byte[] keybuf) throws VRDException
    {
        this.setString (DSEUtil.decrypt (this.getString(), keybuf));
    }

    /**
     * Encrypt the contents of this object. This method should be a NOP if the
     * fields are not encrypted for a specific object.
     *
     * @param     keybuf the key to be used to encrypt the object.
     * @exception VRDException thrown if the encryption failed.
     */
    public void encrypt (byte[] keybuf) throws VRDException
    {
        this.setString (DSEUtil.encrypt (this.getString(), keybuf));
    }

    /**
     * Utility method to compares an XML Element representation of a
     * printable string value to the contents of this objet.
     *
     * @param element the XML element to compare with this object.
     * @return true if the element has the same contents as this object.
     */
    public boolean equals (Element element)
    {
        try
        {
            // Get the string value of the element.
            String strval = DSEUtil.validateString (element);
            // The match ignores case, matching hashCode. Any validation failure reports "not
            // equal" instead of propagating.
            return strval.equalsIgnoreCase (this.getString());

        }
        catch (VRDException vre)
        {
            return false;
        }
    }

    /**
     * Utility method to construct the contents of the attribute value from an
     * XML representation.
     *
     * @param element the XML element to be converted to the value.
     */
    public void fromXML (Element element) throws DOMException, VRDException
    {
        // Get the string value of the element.
        String strval = DSEUtil.validateString (element);
        // validateString throws before setString, so invalid input leaves the current string
        // unchanged.
        this.setString (strval);
    }

    /**
     * Generate a hashcode for this attribute value. This hash code is
     * constructed from the upper-cased string.  It is to be used
     * in the case where an object which represents this attribute value is used
     * in a hashtable.
     *
     * @return a hash code for this printable string value.
     */
    public int hashCode()
    {
        int total  = 0;
        String strval = this.getString();

        // Upper-casing first keeps hash values consistent with the case-insensitive equals. A null
        // string hashes to 0.
        if (strval != null)
        {
                total += strval.toUpperCase().hashCode();
        }
        return total;
    }


    /**
     * Utility method to construct an XML representation of this string
     * value. This method mirrors the method fromXML().
     *
     * @param element the XML element to be constructed from the value.
     */
    public void toXML (Element element) throws DOMException
    {
        DSEUtil.createValueElement (element, "string", this.getString());
    }
}
