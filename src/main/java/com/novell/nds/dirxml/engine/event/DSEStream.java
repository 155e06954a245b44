package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.io.NDSStreamAttributeInputStream;
import com.sun.java.util.collections.Arrays;

import java.io.IOException;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Delta Sync Mode subclass of a JCStreamValue.
 *
 * This class stores an attribute value so that the object can be converted to
 * an XML representation or initialized from an XML representation. Octet
 * contents are Base64 encoded in the XML representation.
 */
public final class DSEStream extends JCStreamValue
    implements DSEAttributeValueXml
{
    /**
     * The value of the octet string.
     */
    protected byte value[];
    
    /**
     * Indicates whether or not to interpret the stream as XML.
     */
    protected boolean interpretAsXml=false;

    /**
     * Construct an empty stream attribute value object with the
     * specified attribute name.
     */
    protected DSEStream (String attrName)
    {
        attributeName =  attrName;
        syntax        =  21;
    }

    /**
     * Support for a binary stream representation of this objects
     * contents. The stream data itself is skipped and not stored.
     */
    protected DSEStream (DSEEventInputStream in, String attrName)
        throws VRDException
    {
        attributeName = attrName;
        syntax        = 21;

        // The layout is parent length, data length, one padding int, then the data. The data is
        // skipped, so value stays null after this constructor.
        try
        {
            // Parent length.
            in.readInt();

            // Octet string (length, string)
            int explen = in.readInt();

            // Padding
            in.readInt();
            // Skips the data length plus alignment, so the next value starts at the right offset.
            in.skip (explen);
            in.align32();
        }
        catch (IOException ioe)
        {
            throw new VRDException (ioe);
        }
    }

    /**
     * Construct a DSEStream object from a given JCStreamValue. The stream
     * contents are not copied.
     */
    public DSEStream (JCStreamValue value)
    {
        // value is left null; use readValue to load the contents.
        super (value.attributeName, value.operation, value.flags,
               value.timestamp);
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
        value = DSEUtil.decrypt (value, keybuf);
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
        value = DSEUtil.encrypt (value, keybuf);
    }

    /**
     * Utility method to compares an XML Element representation of a
     * stream value to the contents of this objet.
     *
     * @param element the XML element to compare with this object.
     * @return true if the element has the same contents as this object.
     */
    public boolean equals (Element element)
    {
        try
        {
            // Get the octet value of the element.
            byte refval[] = DSEUtil.validateOctet (element);
            // A null value compares as an empty byte array, so it equals an empty octet element.
            byte outval[] = (this.value == null) ? new byte[0] : this.value;
            return (Arrays.equals (outval, refval));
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
        // Replaces the contents with the decoded octets. On validation failure the old value is
        // kept.
        this.value = DSEUtil.validateOctet (element);
    }

    /**
     * Generate a hashcode for this attribute value. This hash code is
     * constructed from the stream contents.  It is to be used
     * in the case where an object which represents this attribute value is used
     * in a hashtable.
     *
     * @return a hash code for this stream value.
     */
    public int hashCode()
    {
        int total  = 0;
        // A null value hashes to 0.
        if (value != null)
        {
                total +=  DSEUtil.hashCode (value);
        }
        return total;
    }

    // DSEAttributeValueXml implementation section.

    /**
     * Utility method to read the value from the provided context.
     *
     * @param  context the context to read the stream from
     * @exception JCException thrown if there were any errors reading the value
     */
    public void readValue (JCContext context) throws JCException
    {
        // Cleared first, so a failed read leaves value null rather than holding stale contents.
        value = null;
        // Open the stream for reading; the returned size is the stream length.
        int length = (int) NDSStreamAttributeInputStream.openStream (context, this.attributeName, 1);
        byte buf[] = new byte[length];
        // Reads the whole stream from offset 0 into a buffer sized to the reported length.
        JClient.readStream (context, 0L, length, buf);
        JClient.closeStream (context);
        // value is assigned only after the stream has been read and closed without error.
        this.value = buf;
    }

    /**
     * Utility method to read the value from the provided context and attribute name.
     *
     * @param  context       the context to read the stream from
     * @param  attributeName the name of the attribute to read
     * @exception JCException thrown if there were any errors reading the value
     */
    public void readValue (JCContext context, String attributeName) throws JCException
    {
        // Works on a duplicate of the caller's context, which is freed in finally on every path,
        // including a failed read.
        JCContext localContext = null;
        try
        {
            localContext = context.duplicate ();
            localContext.nameToID (1, attributeName);
            this.readValue (localContext);
        }
        finally
        {
            if (localContext != null)
            {
                localContext.free ();
            }
        }
    }

    /**
     * Set the value to be interpreted as xml when converted to xml.
     */
    public void setInterpretAsXml (boolean iax)
    {
        // Only affects toXML.
        interpretAsXml = iax;
    }

    /**
     * Utility method to construct an XML representation of this object
     * This method mirrors the method fromXML().
     *
     * @param element the XML element to be constructed from the value.
     */
    public void toXML (Element element) throws DOMException
    {
        // Null gives an empty "stream" element. Otherwise the output is either parsed XML or
        // Base64 "octet" text, which fromXML can decode.
        if (value == null)
        {
            DSEUtil.createValueElement (element, "stream", "");
        }
        else if (interpretAsXml)
        {
            // if the value is to be interpreted as xml
            //  interpret it
            DSEUtil.asXML (value, element, this.attributeName);
        }
        else
        {
            // otherwise treat it as octets
            DSEUtil.createValueElement (element, "octet", new String (Base64OutputStream.encode (value)));
        }
    }

    /**
     * Utility method to write the value to the provided context.
     *
     * @param  context the context to write the stream to
     * @exception JCException thrown if there were any errors writing the value
     */
    public void writeValue (JCContext context) throws JCException
    {
        // create the attribute so we can write to it
        JCValue vals[] = new JCValue[1];
        // The stream attribute is created through modifyEntry before the stream is opened for
        // writing.
        vals[0] = new JCStreamValue (this.attributeName, 5, 0L, new JCTimestamp ());
        JClient.modifyEntry (context, vals);
        
        // Open the stream for writing.
        NDSStreamAttributeInputStream.openStream (context, this.attributeName, 2);
        // This zero-length write at offset 0 runs even when value is null, so a null value still
        // opens and closes the stream with no data.
        JClient.writeStream (context, 0L, 0L, new byte[1]);

        if (value != null)
        {
            // Writes the whole value at offset 0.
            JClient.writeStream (context, 0L, value.length, value);
        }
        JClient.closeStream (context);
    }

    /**
     * Utility method to write the value to the provided context and attribute name.
     *
     * @param  context       the context to write the stream to
     * @param  attributeName the name of the attribute to write
     * @exception JCException thrown if there were any errors writing the value
     */
    public void writeValue (JCContext context, String attributeName) throws JCException
    {
        // Works on a duplicate of the caller's context, which is freed in finally on every path,
        // including a failed write.
        JCContext localContext = null;
        try
        {
            localContext = context.duplicate ();
            localContext.nameToID (1, attributeName);
            this.writeValue (localContext);
        }
        finally
        {
            if (localContext != null)
            {
                localContext.free ();
            }
        }
    }
}
