package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCTimeValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This JCT-derived class provides XML generation for the base Time
 * syntax.
 */
public final class DSETime extends JCTimeValue implements DSEAttributeValue {

    // Constructor from DSEEventInputStream
    
    protected DSETime(DSEEventInputStream in, String name) throws VRDException {
        
        // Syntax
        super.attributeName = name;
        // The syntax number is the same for every time value, whichever constructor builds it.
        syntax = 24;
        
        try {
        
            // The first int of the record is read and discarded. The time value is the int that
            // follows it.
            in.readInt();
    
            // Actual value
            setTime(in.readInt());
        
        } catch (IOException ioe) {
            throw new VRDException(ioe);
        }
    }

    /**
     * Create a new DSETime from another JCValue
     * 
     */
    public DSETime(JCTimeValue v) {
        
            super(
                    v.attributeName,
                    v.operation,
                    v.flags,
                    v.timestamp,
                    v.getTime()
                    );
        
    }

    // Constructor from XML
    protected DSETime(String name) {
        
        // Syntax
        super.attributeName = name;
        syntax = 24;
        
    }

    // Part of the DSEAttributeValue interface.
    public void decrypt(byte[] key) throws VRDException {
        // Nothing to decrypt at this point.
    }

    // Part of the DSEAttributeValue interface.
    public void encrypt(byte[] key) throws VRDException {
        // Nothing to encrypt at this point.
    }

    /**
     * This overload takes an XML value and is not Object.equals. Any VRDException from
     * validateNumber, such as non-numeric text or a component child, gives false instead of
     * propagating.
     */
    public boolean equals(Element valueElement) {
        
        boolean result = false;
        
        try {
            long thisTime = this.getTime();
            long otherTime = DSEUtil.validateNumber(valueElement);
            if (thisTime == otherTime) {
                result = true;
            }
        } catch (VRDException e) {
            result = false;
        }
        
        return result;        

        }

    public void fromXML(Element valueElement) 
        throws DOMException, VRDException {
        
        // Plain decimal text and base64 "octet" text holding the digits are both accepted.
        long seconds = DSEUtil.validateNumber(valueElement);
        this.setTime(seconds);
        }
    
    public int hashCode() {
        
        // The cast keeps only the low 32 bits of the time.
        return (int)this.getTime();
        
        }

    public void toXML(Element valueElement) throws DOMException {
        
        // The value is written as a decimal string with type "time". fromXML reads it back because
        // validateString passes any type other than "octet" through unchanged.
        DSEUtil.createValueElement(
            valueElement, 
            "time", 
            Long.toString(this.getTime()));
    }
}
