/*
 * Converts a typed name attribute value, made of an entry DN, a level and an interval, between the
 * binary event stream, an existing JCTypednameValue and a structured XML value element. Only the
 * DN is encrypted or decrypted, through DSEUtil's string methods, which Base64-wrap the native
 * cipher output. fromXML and equals match the dn, level and interval components in any order via
 * DSEUtil.validate3, and toXML writes them in that fixed order.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;

import java.io.IOException;

import novell.jclient.JCTypednameValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * This JCT-derived class provides XML generation for the base typedname
 * syntax.
 */
public final class DSETypedName extends JCTypednameValue implements DSEAttributeValue {
    
    /**
     * The order of these names fixes the meaning of the index map from validate3: nValue[0] is the
     * position of dn, nValue[1] of level and nValue[2] of interval.
     */
    private final static String strAllowed[] = {"dn", "level", "interval"};

    protected DSETypedName(DSEEventInputStream in, String name) throws VRDException {
        
        // Syntax
        super.attributeName = name;
        syntax = 25;

        try {
        
            // The reads follow the encoded layout exactly: a discarded int, level, interval,
            // another discarded int, the DN characters, then align32. Reordering them would shift
            // every later field.
            in.readInt();
    
            // level, interval, then entryDN
            this.setLevel(in.readInt());
            this.setInterval(in.readInt());
        
            in.readInt();
            this.setEntryDN(in.readChars());
            in.align32();
        } catch (IOException ioe) {
            throw new VRDException(ioe);
        }
    }
    
    protected DSETypedName(String name) {
        
        // Syntax
        super.attributeName = name;
        syntax = 25;
    }

    /**
     * Create a new DSETypedName from another JCValue
     * 
     */
    public DSETypedName(JCTypednameValue v) {
        super(
                v.attributeName,
                v.operation,
                v.flags,
                v.timestamp,
                v.getEntryDN(),
                v.getLevel(),
                v.getInterval()
                );
    }

    // Part of the DSEAttributeValue interface.
    public void decrypt(byte[] key) throws VRDException {
        // DSEUtil.decrypt turns its null and empty markers back into null and "", so a DN that was
        // null or empty before encrypt comes back the same way.
        this.setEntryDN(DSEUtil.decrypt(this.getEntryDN(), key));
    }

    // Part of the DSEAttributeValue interface.
    public void encrypt(byte[] key) throws VRDException {
        this.setEntryDN(DSEUtil.encrypt(this.getEntryDN(), key));
    }

    public boolean equals(Element valueElement) {

        boolean result = false;
    
        try {
            String[] strValues = new String[3];
            int[] nValue = new int[3];
            DSEUtil.validate3(valueElement, strAllowed, nValue, strValues);
            // The DN text is compared with case-sensitive String.equals. Any exception, such as a
            // bad component set or a non-numeric level, yields false.
            if (
                    strValues[nValue[0]].equals(this.getEntryDN())
                    &&
                    (Integer.valueOf(strValues[nValue[1]])).intValue() == this.getLevel()
                    &&
                    (Integer.valueOf(strValues[nValue[2]])).intValue() == this.getInterval()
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
        
        try {
            String[] strValues = new String[3];
            int[] nValue = new int[3];
            // Component errors from validate3 propagate; only a non-numeric level or interval is
            // caught here and wrapped in a VRDException.
            DSEUtil.validate3(valueElement, strAllowed, nValue, strValues);
            this.setEntryDN(strValues[nValue[0]]);
            this.setLevel(Integer.valueOf(strValues[nValue[1]]));
            this.setInterval(Integer.valueOf(strValues[nValue[2]]));
            
        } catch (NumberFormatException ex) {
            
            throw new VRDException(ex);
        }
    }
    
    public int hashCode() {
        
        int hc = 0;
        
        String entryDN = this.getEntryDN();
        if (entryDN != null) {
            // Upper-casing the DN makes DNs that differ only in letter case hash alike; a null DN
            // adds nothing to the sum.
            hc += entryDN.toUpperCase().hashCode();
        }
        
        hc += this.getLevel() + this.getInterval();
        
        return hc;
    }

    public void toXML(Element valueElement) throws DOMException {
            
        String[] strAllowed2 = {"dn", "level", "interval"};
        String[] strValues = {
            this.getEntryDN(),
            Integer.toString(this.getLevel()),
            Integer.toString(this.getInterval())
        };
        DSEUtil.createAggregateValueElement(valueElement, strAllowed2, strValues);

    }
}
