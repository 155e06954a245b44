package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCTelnumberValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Delta Sync Mode subclass of a JCTelnumberValue.
 *
 * This class stores an attribute value so that the object can be converted to
 * an XML representation or initialized from an XML representation.
 */
public final class DSETelephoneNumber extends JCTelnumberValue
    implements DSEAttributeValue
{
    /**
     * Construct an empty telephone number attribute value object with the
     * specified attribute name.
     */
    protected DSETelephoneNumber (String attrName)
    {
        attributeName =  attrName;
        syntax        =  10;
    }

    /**
     * Construct the value from its binary stream representation.
     */
    protected DSETelephoneNumber
    (
        DSEEventInputStream in, String attrName
    )
    throws VRDException
    {
        attributeName =  attrName;
        syntax        =  10;

        // The layout is the parent length, then the number's characters padded to a 32-bit
        // boundary.
        try
        {
            //Parent length.
            in.readInt();

            this.setTelnumber (in.readChars());
            in.align32();
        }
        catch (IOException ioe)
        {
            throw new VRDException (ioe);
        }
    }

    /**
     * Construct a DSETelephoneNumber object from a given JCTelnumberValue.
     */
    public DSETelephoneNumber (JCTelnumberValue value)
    {
        super (value.attributeName, value.operation, value.flags,
               value.timestamp, value.getTelnumber());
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
        this.setTelnumber (DSEUtil.decrypt (this.getTelnumber(), keybuf));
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
        this.setTelnumber (DSEUtil.encrypt (this.getTelnumber(), keybuf));
    }

    /**
     * Utility method to compares an XML Element representation of a
     * telephone number value to the contents of this objet.
     *
     * @param element the XML element to compare with this object.
     * @return true if the element has the same contents as this object.
     */
    public boolean equals (Element element)
    {
        try
        {
            // Get the element and compare them.
            String telval = DSEUtil.validateString (element);
            // Comparison ignores case, matching hashCode. Invalid input yields false.
            return (telval.equalsIgnoreCase (this.getTelnumber()));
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
        // Get the element and set the value.
        String telval = DSEUtil.validateString (element);
        // validateString throws before setTelnumber, so invalid input leaves the current number
        // unchanged.
        this.setTelnumber (telval);
    }

    /**
     * Generate a hashcode for this attribute value. This hash code is
     * constructed from the upper-cased telephone number.  It is to be used
     * in the case where an object which represents this attribute value is used
     * in a hashtable.
     *
     * @return a hash code for this telephone number value.
     */
    public int hashCode()
    {
        int total  = 0;
        String telarr = this.getTelnumber();

        // Upper-casing keeps hashes consistent with the case-insensitive equals. A null number
        // hashes to 0.
        if (telarr != null)
        {
                total+=telarr.toUpperCase().hashCode();
        }
        return total;
    }

    /**
     * Utility method to construct an XML representation of this telephone
     * number value. This method mirrors the method fromXML().
     *
     * @param element the XML element to be constructed from the value.
     */
    public void toXML (Element element) throws DOMException
    {
        // Get the string value.
        DSEUtil.createValueElement
            (element, "teleNumber", this.getTelnumber());
    }
}
