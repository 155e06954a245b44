package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xsl.util.Util;

import java.io.IOException;

import novell.jclient.JCPostaladdressValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Delta Sync Mode subclass of a JCPostaladdressValue.
 *
 * This class stores an attribute value so that the object can be converted to
 * an XML representation or initialized from an XML representation.
 */
public final class DSEPostalAddress extends JCPostaladdressValue
    implements DSEAttributeValue
{
    /**
     * Construct an empty postal address attribute value object with the
     * specified attribute name.
     */
    protected DSEPostalAddress (String attrName)
    {
        attributeName =  attrName;
        syntax        =  18;
    }

    /**
     * Construct the value from its binary stream representation.
     */
    protected DSEPostalAddress (DSEEventInputStream in, String attrName)
        throws VRDException
    {
        attributeName = attrName;
        syntax        = 18;

        // The binary layout is read strictly in order: parent length, string count, one padding
        // int, then each string. Skipping any of these reads would misalign every later field.
        try
        {
            // Parent length.
            in.readInt();

            // Number of address strings.
            int strcount = in.readInt();

            // Padding.
            in.readInt();

            // Address strings.
            if (strcount == 0)
            {
                // A count of zero still installs a six-slot empty array instead of leaving the
                // previous addresses in place.
                this.setAddresses (new String[6]);
            }
            else
            {
                for (int j = 0; j < strcount; j++)
                {
                    // Strings are added in stream order. After each string the stream is aligned
                    // to a 32-bit boundary so the next string starts where it was written.
                    this.addAddress (in.readChars());
                    in.align32();
                }
            }
        }
        catch (IOException ioe)
        {
            throw new VRDException (ioe);
        }
    }

    /**
     * Construct a DSEPostalAddress object from a given JCPostaladdressValue.
     */
    public DSEPostalAddress (JCPostaladdressValue value)
    {
        super (value.attributeName, value.operation, value.flags,
               value.timestamp, value.getAddresses());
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
        String addrarr[] = this.getAddresses();
        int arrlen  = addrarr == null ? 0 : addrarr.length;

        // The loop bound shrinks to the first null index, so arrlen ends as the count of leading
        // non-null entries. For example, {"a","b",null,null,null,null} gives 2.
        for (int count = 0; count < arrlen; count++)
        {
            if (addrarr[count] == null)
            {
                arrlen = count;
            }
        }

        String decarr[] = new String[arrlen];

        // The addresses are reset before decrypting. If DSEUtil.decrypt throws, the object keeps
        // this empty six-slot array rather than the old values.
        this.setAddresses (new String[6]);
        for (int i = 0; i < arrlen; i++)
        {
            decarr[i] = DSEUtil.decrypt (addrarr[i], keybuf);
        }
        // The result holds exactly the leading non-null entries, with no trailing null slots.
        this.setAddresses (decarr);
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
        String addrarr[] = this.getAddresses();
        int arrlen  = addrarr == null ? 0 : addrarr.length;

        // Trims to the leading non-null entries, the same way decrypt does.
        for (int count = 0; count < arrlen; count++)
        {
            if (addrarr[count] == null)
            {
                arrlen = count;
            }
        }

        String encarr[] = new String[arrlen];

        // If DSEUtil.encrypt throws, the object keeps this empty six-slot array rather than the
        // old values.
        this.setAddresses (new String[6]);
        for (int i = 0; i < arrlen; i++)
        {
            encarr[i] = DSEUtil.encrypt (addrarr[i], keybuf);
        }
        this.setAddresses (encarr);
    }

    /**
     * Utility method to compares an XML Element representation of a compound
     * postal address value to the contents of this objet.
     *
     * @param element the XML element to compare with this object.
     * @return true if the element has the same contents as this object.
     */
    public boolean equals (Element element)
    {
        // Get the elements for the Postal Address Strings.
        NodeList postaladdrs = element.getElementsByTagName ("component");

        String addrarr[] = this.getAddresses();
        int arrlen  = addrarr == null ? 0 : addrarr.length;

        // Only addresses before the first null take part in the comparison.
        for (int count = 0; count < arrlen; count++)
        {
            if (addrarr[count] == null)
            {
                arrlen = count;
            }
        }

        // Compare each element with each string value.
        if (postaladdrs.getLength() == arrlen)
        {
            for (int i = 0; i < arrlen; i++)
            {
                String text = Util.getXSLStringValue (postaladdrs.item (i));
                if (!text.equalsIgnoreCase (addrarr[i]))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Utility method to construct the contents of the attribute value from an
     * XML representation.
     *
     * @param element the XML element to be converted to the value.
     */
    public void fromXML (Element element) throws DOMException
    {
        // Get the elements for the Postal Address Strings.
        NodeList postaladdrs = element.getElementsByTagName ("component");

        // Previous addresses are discarded first. getElementsByTagName matches "component"
        // descendants at any depth, in document order.
        this.setAddresses (new String[6]);
        for (int i = 0; i < postaladdrs.getLength(); i++)
        {
            String text = Util.getXSLStringValue (postaladdrs.item (i));
            this.addAddress (text);
        }
    }

    /**
     * Generate a hashcode for this attribute value. This hash code is
     * constructed by adding together the address hashcodes.  It is to be used
     * in the case where an object which represents this attribute value is used
     * in a hashtable.
     *
     * @return a hash code for this postal address value.
     */
    public int hashCode()
    {
        int total  = 0;
        String addarr[] = this.getAddresses();

        // Summing upper-cased hashes keeps values that differ only in case, as equals allows, on
        // the same hash. A null array or a null first entry gives 0, and overflow wraps.
        if (addarr != null)
        {
            for (int i = 0; i < addarr.length; i++)
            {
                if (addarr[i] == null)
                {
                    break;
                }
                total += addarr[i].toUpperCase().hashCode();
            }
        }
        return total;
    }


    /**
     * Utility method to construct an XML representation of a compound
     * containing a series of string elements. This method mirrors the
     * method fromXML().
     *
     * @param element the XML element to be constructed from the value.
     */
    public void toXML (Element element) throws DOMException
    {
        String addrarr[] = this.getAddresses();
        int arrlen  = addrarr == null ? 0 : addrarr.length;

        for (int count = 0; count < arrlen; count++)
        {
            if (addrarr[count] == null)
            {
                arrlen = count;
            }
        }

        // One "string" entry is emitted per leading non-null address. Entries after the first null
        // are dropped.
        String strarr[] = new String[arrlen];
        String tagarr[] = new String[arrlen];

        // Construct the tag names and corresponding string values.
        for (int i = 0; i < arrlen; i++)
        {
            tagarr[i] = "string";
            strarr[i] = addrarr[i];
        }
        DSEUtil.createAggregateValueElement (element, tagarr, strarr);
    }
}
