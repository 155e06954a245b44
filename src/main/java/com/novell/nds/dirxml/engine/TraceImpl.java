/*
 * Exposes the static Trace level and output through TraceInterface; the level always comes from
 * Trace.traceLevel.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.TraceInterface;
import com.novell.nds.dirxml.driver.XmlDocument;

public class TraceImpl
implements TraceInterface
{
    //------------------------------------------------------------------------------------------------
    // public
    //------------------------------------------------------------------------------------------------

    public int getLevel() {
        return Trace.traceLevel;
    }

    //------------------------------------------------------------------------------------------------

    public void trace(int traceLevel, XmlDocument doc) {
        // Both tests must pass for a document to print: with traceLevel 1, a call at level 1
        // passes this test, but Trace.trace(doc) still prints nothing below level 2.
        if (traceLevel <= Trace.traceLevel) {
            Trace.trace(doc);
        }
    }

    public void trace(int traceLevel, String message) {
        if (traceLevel <= Trace.traceLevel) {
            System.out.println("TRACE:  " + message);
        }
    }
}
