package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.sun.java.util.collections.Arrays;

import java.io.IOException;

import novell.jclient.JCNetworkAddress;
import novell.jclient.JCReferral;
import novell.jclient.JCReplicapointerValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Delta Sync Mode subclass of a JCReplicapointerValue.
 *
 * This class stores an attribute value so that the object can be converted to
 * an XML representation or initialized from an XML representation. The
 * network addresses are Base64 encoded in the XML representation.
 */
public final class DSEReplicaPointer extends JCReplicapointerValue
    implements DSEAttributeValue
{
    /**
     * Construct an empty replica pointer attribute value object with the
     * specified attribute name.
     */
    protected DSEReplicaPointer (String attrName)
    {
        attributeName =  attrName;
        syntax        =  16;
    }

    /**
     * Construct the value from its binary stream representation.
     */
    protected DSEReplicaPointer (DSEEventInputStream in, String attrName)
        throws VRDException
    {
        attributeName = attrName;
        syntax        = 16;

        // The layout is read in fixed order: parent length, replica type, replica number, address
        // count, net address length, replica ID, server DN, then each address as type, length and
        // bytes.
        try
        {
            // Parent length.
            in.readInt();

            // Replica type and number.
            this.setReplicaType (in.readInt());
            this.setReplicaNumber (in.readInt());

            // Number of net addresses, and net address length.
            int addrcount = in.readInt();
            // The net address length is read only to advance the stream; each address carries its
            // own length.
            in.readInt();

            // ReplicaID.
            in.readInt();

            // Server DN string value.
            this.setServerDN (in.readChars());
            in.align32();

            // Net address array representing the referral.
            JCNetworkAddress[] netaddr = new JCNetworkAddress[addrcount];

            // The address count from the stream sizes the array, so zero gives an empty referral.
            for (int j = 0; j < addrcount; j++)
            {
                // Type as an integer.
                int type = in.readInt();

                // Address length as an integer.
                int length = in.readInt();
                byte[] address = new byte[length];
                // Reads exactly the declared number of address bytes.
                in.readFully (address);

                // Set the address.
                netaddr[j] = new JCNetworkAddress (type, address);
                // Each address ends on a 32-bit boundary.
                in.align32();
            }

            // Set the referral.
            this.setReferral (new JCReferral (netaddr));
        }
        catch (IOException ioe)
        {
            throw new VRDException (ioe);
        }
    }

    /**
     * Construct a DSEReplicaPointer object from a given JCReplicapointerValue.
     */
    public DSEReplicaPointer (JCReplicapointerValue value)
    {
        // Unlike the stream constructor, this copy carries the root ID.
        super (value.attributeName, value.operation, value.flags,
               value.timestamp, value.getServerDN(),
               value.getReplicaType(), value.getReplicaNumber(),
               value.getRootID(), value.getReferral());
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
        // Replica pointer values are not encrypted.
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
        // Replica pointer values are not encrypted.
    }

    /**
     * Utility method to compares an XML Element representation of a compound
     * replica pointer value to the contents of this objet.
     *
     * @param element the XML element to compare with this object.
     * @return true if the element has the same contents as this object.
     */
    public boolean equals (Element element)
    {
        // A missing component or any exception during parsing yields false rather than an error.
        try
        {
            // Get the elements for the Replica Pointer. Get the server DN
            // first. The replica type and number comes next then the array
            // of network addresses and their types.
            Element serverelm = XdsUtil.getFirstChildElementByTagNameWithAttrValue
                (element, "component", "name", "server");
            
            if (serverelm == null)
                return false;

            Element typeelm = XdsUtil.getFirstChildElementByTagNameWithAttrValue
                (element, "component", "name", "replicaType");
            
            if (typeelm == null)
                return false;

            Element numbrelm = XdsUtil.getFirstChildElementByTagNameWithAttrValue
                (element, "component", "name", "replicaNumber");

            if (numbrelm == null)
                return false;

            Element[] netelms = XdsUtil.getChildElementsByTagNameWithAttrValue
                (element, "component", "name", "netAddrType");

            Element[] addrelms = XdsUtil.getChildElementsByTagNameWithAttrValue
                (element, "component", "name", "netAddr");
            
            // Types and addresses are paired by position: the i-th netAddrType belongs with the
            // i-th netAddr.
            if (netelms.length != addrelms.length)
                return false;

            // Compare each element with each string value.
            if (this.getReplicaType() != (int)DSEUtil.validateNumber (typeelm))
                return false;

            // Numbers are narrowed to int before comparing.
            if (this.getReplicaNumber() != (int)DSEUtil.validateNumber (numbrelm))
                return false;

            // Compare the server DN.
            if (!this.getServerDN().equalsIgnoreCase (DSEUtil.validateString(serverelm)))
                return false;
        
            // Get the network addresses for this object and compare them.
            JCNetworkAddress[] netaddr = this.getReferral().getReferral();
            
            // Address count, type and bytes must all match in order. The DN comparison ignores
            // case, but address bytes must be identical.
            if (netaddr.length != netelms.length)
                return false;
            
            for (int i = 0; i < netelms.length; i++)
            {
                if (netaddr[i].getType()!= (int)DSEUtil.validateNumber (netelms[i]))
                    return false;
                if (!Arrays.equals (netaddr[i].getAddress(), 
                                    DSEUtil.validateOctet (addrelms[i])))
                    return false;
            }
            return true;
        }
        catch (Exception vre)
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
    public void fromXML (Element element) throws VRDException
    {
        // All required components and matching counts are checked before any setter runs, so those
        // failures leave the object unchanged.
        try
        {
            // Get the elements for the Replica Pointer components.
            Element serverelm = XdsUtil.getFirstChildElementByTagNameWithAttrValue
                (element, "component", "name", "server");
            
            if (serverelm == null)
                throw new VRDException ("Missing server component");

            Element typeelm = XdsUtil.getFirstChildElementByTagNameWithAttrValue
                (element, "component", "name", "replicaType");
            
            if (typeelm == null)
                throw new VRDException ("Missing replicaType component");

            Element numbrelm = XdsUtil.getFirstChildElementByTagNameWithAttrValue
                (element, "component", "name", "replicaNumber");

            if (numbrelm == null)
                throw new VRDException ("Missing replicaNumber component");

            Element[] netelms = XdsUtil.getChildElementsByTagNameWithAttrValue
                (element, "component", "name", "netAddrType");

            Element[] addrelms = XdsUtil.getChildElementsByTagNameWithAttrValue
                (element, "component", "name", "netAddr");

            if (netelms.length != addrelms.length)
                throw new VRDException ("Mismatched netAddrType and netAddr " +
                                        "components");

            // Set the replica type and number.
            this.setReplicaType ((int)DSEUtil.validateNumber (typeelm));
            // From here fields are set one at a time. A bad network address value after this point
            // leaves the type, number and DN already updated while the referral is not.
            this.setReplicaNumber ((int)DSEUtil.validateNumber (numbrelm));
        
            // Set the server DN.
            this.setServerDN (DSEUtil.validateString(serverelm));
            
            // Build the network addresses for the referral.
            JCNetworkAddress[] netaddr = new JCNetworkAddress[netelms.length];
            for (int i = 0; i < netelms.length; i++)
            {
                netaddr[i] = new JCNetworkAddress
                    ((int)DSEUtil.validateNumber (netelms[i]),
                     DSEUtil.validateOctet (addrelms[i]));
            }
            this.setReferral (new JCReferral (netaddr));
        }
        catch (Exception e)
        {
            // A VRDException passes through as is; any other exception is wrapped in one.
            if (e instanceof VRDException)
            {
                throw (VRDException)e;
            }
            throw new VRDException (e);
        }
    }

    /**
     * Generate a hashcode for this attribute value. This hash code is
     * constructed by adding together the server DN, replica and address
     * hashcodes.  It is to be used in the case where an object which
     * represents this attribute value is used in a hashtable.
     *
     * @return a hash code for this replica pointer value.
     */
    public int hashCode()
    {
        // The hash is a plain sum that wraps on overflow. The DN is upper-cased to match the
        // case-insensitive DN comparison in equals.
        int total  = 0;

        // Save the server DN and replica data for replica pointer.
        String serval = this.getServerDN();
        if (serval != null)
        {
            total+=serval.toUpperCase().hashCode();
        }
        
        total += this.getReplicaType();
        total += this.getReplicaNumber();

        // Get the network addresses.
        JCNetworkAddress[] netaddr = this.getReferral().getReferral();
        // Each address adds its type and a hash of its raw bytes.
        for (int i = 0; i <netaddr.length; i++)
        {
            total +=  netaddr[i].getType();
            total +=  DSEUtil.hashCode(netaddr[i].getAddress());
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
        JCNetworkAddress netaddr[] = this.getReferral().getReferral();

        // There are three fixed entries plus a type/address pair per network address. For 2
        // addresses that is 7 entries: server, replicaType, replicaNumber, netAddrType, netAddr,
        // netAddrType, netAddr.
        String tagarr[] = new String[3 + 2*netaddr.length];

        // Construct the tag names and corresponding string values.
        tagarr[0] = "server";
        tagarr[1] = "replicaType";
        tagarr[2] = "replicaNumber";

        for (int i = 3; i < tagarr.length; i += 2)
        {
            tagarr[i] = "netAddrType";
            tagarr[i + 1] = "netAddr";
        }
        String strarr[] = new String[tagarr.length];

        // Save the server DN.
        strarr[0] = this.getServerDN();
        strarr[1] = Integer.toString (this.getReplicaType());
        strarr[2] = Integer.toString (this.getReplicaNumber());

        // Save the type and array of network addresses.
        for (int i = 0; i < netaddr.length; i++)
        {
            // Address i goes at indexes 3+2i and 4+2i, so i = 1 fills 5 and 6, matching the tag
            // layout above.
            strarr[3 + i*2] = Integer.toString (netaddr[i].getType());
            // Base64 text here is what fromXML and equals decode through validateOctet.
            strarr[4 + i*2] = new String (Base64OutputStream.encode (netaddr[i].getAddress()));
        }
        DSEUtil.createAggregateValueElement (element, tagarr, strarr);
    }
}
