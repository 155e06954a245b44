/*
 * Converts a timestamp attribute value, made of seconds, a replica number and an event id, between
 * the binary event stream, an existing JCTimestampValue and a structured XML value element. The
 * stream constructor reads the three parts in a fixed order. fromXML and equals accept the three
 * named components in any order through DSEUtil.validate3. toXML writes them in the strAllowed
 * order, and encryption does nothing for this syntax.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCTimestampValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This JCT-derived class provides XML generation for the base Timestamp
 * syntax.
 */
public final class DSETimestamp extends JCTimestampValue 
        implements DSEAttributeValue 
    {

    /**
     * The order of these names gives meaning to the index map filled by DSEUtil.validate3:
     * nValue[0] locates seconds, nValue[1] replicaNumber and nValue[2] eventId.
     */
    private final static String strAllowed[] = {"seconds", "replicaNumber", "eventId"};

    public DSETimestamp(DSEEventInputStream in, String name) throws VRDException {

        super.attributeName = name;
        syntax = 19;
    
        try {
        
            // The first int of the value is read and discarded; seconds, replica and event id
            // follow as ints, with the last two narrowed to short.
            in.readInt();
    
            // Timestamp
            this.setSeconds(in.readInt());
            this.setReplica((short)in.readInt());
            this.setEventID((short)in.readInt());
        
        } catch (IOException ioe) {
            throw new VRDException(ioe);
        }
    }
    
    public DSETimestamp(String name) {
        super.attributeName = name;
        super.syntax = 19;
    }

    /**
     * Create a new DSETimestamp from a <code>JCTimestampValue</code>.
     */
    public DSETimestamp(JCTimestampValue v) {
        super(
                v.attributeName,
                v.operation,
                v.flags,
                v.timestamp,
                v.getSeconds(),
                v.getEventID(),
                v.getReplica()
                );
    }

    // Part of the DSEAttributeValue interface.
    public void decrypt(byte[] key) throws VRDException {
        // Nothing to decrypt at this point.
    }

    // Part of the DSEAttributeValue interface.
    public void encrypt(byte[] key) throws VRDException {
        // Nothing to encrypt at this point.
    }

    public boolean equals(Element valueElement) {

        boolean result = false;

        try {
            String[] strValues = new String[3];
            int[] nValue = new int[3];
            // validate3 fills strValues in document order and nValue with the document position of
            // each allowed name. With components eventId, seconds, replicaNumber the map is {1, 2,
            // 0}, so strValues[nValue[0]] is the seconds text. A bad name, a wrong count or an
            // unparsable number makes the result false instead of throwing.
            DSEUtil.validate3(valueElement, strAllowed, nValue, strValues);
            if (
                    (Long.valueOf(strValues[nValue[0]])).longValue() == this.getSeconds()
                    &&
                    (Integer.valueOf(strValues[nValue[1]])).intValue() == this.getReplica()
                    &&
                    (Integer.valueOf(strValues[nValue[2]])).intValue() == this.getEventID()
                    )
            {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public void fromXML(Element valueElement) 
        throws DOMException, VRDException {
        
        // Unlike equals, errors from validate3 propagate, and only number parse failures are
        // caught here and wrapped.
        try {
            String[] strValues = new String[3];
            int[] nValue = new int[3];
            DSEUtil.validate3(valueElement, strAllowed, nValue, strValues);
            this.setSeconds(Long.valueOf(strValues[nValue[0]]));
            this.setReplica(Integer.valueOf(strValues[nValue[1]]));
            this.setEventID(Integer.valueOf(strValues[nValue[2]]));
            
        } catch (NumberFormatException ex) {
            
            throw new VRDException(ex);
        }
        
    }

    public int hashCode() {
            
            // Sums the truncated seconds with the replica and event id, so seconds 100, replica 2
            // and event 5 hash to 107.
            return (int)this.getSeconds() + this.getReplica() + this.getEventID();
            
        }

    public void toXML(
                Element valueElement
                )
                throws DOMException {
            
    String[] strAllowed2 = {"seconds", "replicaNumber", "eventId"};
    String[] strValues = {
        Long.toString(this.getSeconds()),
        Integer.toString(this.getReplica()),
        Integer.toString(this.getEventID())
    };
    DSEUtil.createAggregateValueElement(valueElement, strAllowed2, strValues);

    }
}
