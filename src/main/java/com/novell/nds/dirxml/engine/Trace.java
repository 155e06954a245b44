/*
 * Prints trace output to standard output under one global level: plain messages need level 1 or
 * higher, and document contents need level 2 or higher. Each message is prefixed with "TRACE:  ".
 * Documents are serialized with Trace_DOMWriter using indentation and the sensitive-element map
 * set here, so elements it judges sensitive are written with their content replaced by a
 * suppressed marker. traceToFile writes raw bytes to an optional stream instead. All state is
 * static and public, so every caller and every TraceImpl share the same level, stream and map.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.dom.DOMWriter;
import com.sun.java.util.collections.Map;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.w3c.dom.Document;

public abstract class Trace {
    
    // === Static variables =============================================================================

    /**
     * Optional stream that receives raw trace data
     **/
    public static OutputStream traceFile;

    /**
     * Current trace level
     * 1  -  Log driver actions
     * 2  -  Log driver actions and document contents  
     */
    public static int traceLevel ;

    /**
     * Maps expanded element names to Trace_DOMWriter.ElementEntry values; while it is null, the
     * writer only suppresses elements carrying is-sensitive="true".
     */
    private static Map elementMap = null; 
    /**
     * Monitor held while elementMap is replaced.
     */
    private static Object mapLock = new Object();

    // === Static initialization ==========================================================================

    static {
        // At level 0 the string and document overloads print nothing, but trace(int, String) still
        // prints when it is called with a level of 0 or less.
        traceLevel = 0;
        traceFile   = null;
    }
    
    // === Public methods ==========================================================================

    public static void setSensitiveElements(Map set) {
        synchronized (mapLock) {
            Trace.elementMap = set;
        }
    }

    public static void setTraceFile(OutputStream traceStream) {
        traceFile = traceStream;
    }

    /**
     * Sets the trace level
     **/
    public static void setTraceLevel(int level) {
        traceLevel = level;
    }

    public static void trace(int level, String message) {
        // Lower levels are more important: with traceLevel 1, trace(1, m) prints and trace(2, m)
        // does not.
        if (level <= traceLevel) {
            System.out.println("TRACE:  " + message);
        }
    }

    /**
     * Traces the document contents, prefixed with "TRACE:", at level 2 or above
     **/
    public static void trace(XmlDocument doc) {
        // This check comes first so that a document is not serialized at all when it would not be
        // printed.
        if (traceLevel >= 2) {
            if ((doc == null) || (doc.getDocument() == null)) {
                if (traceLevel >= 2) {
                    System.out.println("TRACE:  Null document");
                }
            } else {
                // Serializes into memory so that the whole indented document is printed as one
                // message; only its first line carries the prefix.
                StringWriter sr = new StringWriter();
                Trace_DOMWriter domWriter
                = new Trace_DOMWriter(doc.getDocument(), sr);

                domWriter.setIndent(true);
                // Passes the current map, which may be null.
                domWriter.setSensitiveElements(elementMap);

                // An IOException from the write is dropped, so the message holds whatever text was
                // written before the failure.
                try {
                    domWriter.write();
                }

                catch (IOException e) {
                }

                sr.flush();

                String message = sr.toString();

                if (traceLevel >= 2) {
                    System.out.println("TRACE:  " + message);
                }
            }
        }
    }

    public static void trace(String message) {
        if (traceLevel >= 1) {
            System.out.println("TRACE:  " + message);
        }
    }

    /**
     * Traces the document contents, prefixed with "TRACE:", at level 2 or above
     **/
    public static void trace(Document doc) {
        // Handles null here so that no XmlDocument wrapper is built around it; the delegate then
        // applies the level-2 check itself.
        if (doc == null) {
            if (traceLevel >= 2) {
                System.out.println("TRACE:  Null document");
            }
        } else {
            Trace.trace(new XmlDocument(doc));
        }
    }

    /**
     * Writes the raw bytes to the traceFile, if one is set
     **/
    public static void traceToFile(byte[] dataStream) {
        // With no stream set, the bytes are discarded; any Throwable from the write is caught so
        // tracing never throws to the caller.
        if (traceFile != null) {
            try {
                Trace.traceFile.write(dataStream);
            }

            catch (Throwable t) {
            }
        }
    }
}
