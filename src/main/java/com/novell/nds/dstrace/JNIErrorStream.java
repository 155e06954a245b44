/*
 * Sends System.err and System.out output to native code: init installs two instances, each behind
 * a 512-byte buffer and an auto-flushing PrintStream, and the flag given at construction tells the
 * native writer which stream an array write came from.
 */
package com.novell.nds.dstrace;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class JNIErrorStream extends OutputStream
{
    private boolean    fIsErrorStream;

    public JNIErrorStream(boolean isErrorStream)
    {
        fIsErrorStream = isErrorStream; 
    }
    
    public static void init()
    {
        // Replaces the process-wide streams, so every later print from any thread goes through
        // these instances.
        System.setErr(new PrintStream( new BufferedOutputStream( new JNIErrorStream(true), 512), true));
        System.setOut(new PrintStream( new BufferedOutputStream( new JNIErrorStream(false), 512), true));
    }
    
    public native void write(int b) 
        throws IOException;            

    public void write( byte[] buf, int offset, int len)
        throws IOException
    {
        writeBytes( buf, offset, len, fIsErrorStream);
    }

    private native void writeBytes(byte[] buf, int offset, int len, boolean isErrorStream)
        throws IOException;
}
