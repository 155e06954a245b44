/*
 * Holds an attribute value of unknown syntax as raw bytes and moves it between the binary event
 * stream, an existing JCUnknownValue and an XML value element. encrypt and decrypt replace the
 * bytes with the native cipher output from DSEUtil. toXML writes Base64 text under type octet,
 * which validateOctet decodes back to the same bytes when fromXML or equals reads it.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.sun.java.util.collections.Arrays;

import java.io.IOException;

import novell.jclient.JCUnknownValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This JCT-derived class provides XML generation for the base unknown
 * syntax.
 */
public final class DSEUnknown extends JCUnknownValue implements DSEAttributeValue {
    
    protected DSEUnknown(DSEEventInputStream in, String name) throws VRDException {
        
        // Syntax
        super.attributeName = name;
        syntax = 0;

            try {
            
                in.readInt();
            
                // Value
                int length = in.readInt();
                // A negative length is rejected before allocation, because new byte[length] would
                // otherwise throw NegativeArraySizeException. A zero length yields an empty array.
                if (length < 0) {
                    throw new IOException("Invalid value length: " + length);
                }
                // After the leading discarded int, the layout is the byte count, another discarded
                // int, the bytes themselves, then align32.
                byte[] data = new byte[length];
                in.readInt();
                in.read(data, 0, length);
                in.align32();
            
                // Now use the data we just read.
                this.setData(data);
            } catch (IOException ioe) {   
                throw new VRDException(ioe);
            }
    }
    
    protected DSEUnknown(String name) {
        
        // Syntax
        super.attributeName = name;
        syntax = 0;

    }
    
    /**
     * Create a new DSEUnknown from another JCValue
     * 
     */
    public DSEUnknown(JCUnknownValue v) {
        super(v.attributeName, v.operation, v.flags, v.timestamp, v.getData());
    }
    
    // Part of the DSEAttributeValue interface.
    public void decrypt(byte[] key) throws VRDException {
        this.setData(DSEUtil.decrypt(this.getData(), key));
    }
    
    // Part of the DSEAttributeValue interface.
    public void encrypt(byte[] key) throws VRDException {
        this.setData(DSEUtil.encrypt(this.getData(), key));
    }

    public boolean equals(Element valueElement) {
        boolean result = false;
        
        try {
            // validateOctet decodes the element according to its type attribute, so the comparison
            // is on bytes. An untyped value is tried as Base64 first and falls back to its UTF-8
            // text bytes. Any VRDException yields false.
            byte[] octets = DSEUtil.validateOctet(valueElement);
            result = Arrays.equals( this.getData(), octets);
        } catch (VRDException e) {
            result = false;
        }
        
        return result;
    }

    public void fromXML(Element valueElement) 
        throws DOMException, VRDException {
        
        this.setData(DSEUtil.validateOctet(valueElement));
    }

    public int hashCode() {
            
        int hc = 0;
        
        // A null data array hashes to 0; otherwise the hash is DSEUtil.hashCode over the bytes.
        byte[] data = this.getData();
        if (data != null) {
            hc += DSEUtil.hashCode(data);
        }
            
        return hc;
            
    }

    public void toXML(Element valueElement) throws DOMException {
        
        DSEUtil.createValueElement(
                valueElement, 
                "octet", 
                new String(Base64OutputStream.encode(this.getData())));
    }
}
