package com.novell.nds.dirxml.io;

import java.io.IOException;
import java.io.OutputStream;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

/**
*  This class extends <code>java.io.OutputStream</code>
*/
public class NDSStreamAttributeOutputStream extends OutputStream {
    private JCContext context = null;

    private long pos;

    /**
    *  Opens an output stream for the given stream attribute.
    * @param  context  The nds context with which to work.
    */
    public NDSStreamAttributeOutputStream(JCContext context,
        String attributeName) throws IOException {
        try {
            // The stream works on its own duplicate, so close() frees only that copy and never the
            // caller's context.
            this.context = context.duplicate();

            JCValue[] values =
                new JCValue[] {
                new JCStreamValue(attributeName, 5, 0L,
                    new JCTimestamp()) };

            JClient.modifyEntry(this.context, values);

            // The entry is modified before the stream is opened on it, and the open happens on the
            // duplicate.
            NDSStreamAttributeInputStream.openStream(this.context,
                attributeName, 2);

            // A zero-length write at position 0 is issued before any caller data.
            JClient.writeStream(this.context, 0L, 0L, new byte[1]);
        } catch (JCException jce) {
            // If any step fails, the duplicate is freed here, since close() would otherwise never
            // see it. Only the message of the JCException is kept.
            if (this.context != null) {
                this.context.free();
                this.context = null;
            }

            throw new IOException(jce.toString());
        }
    }

    /**
    *  Opens an output stream for the given stream attribute of the named
    * entry.
    */
    public NDSStreamAttributeOutputStream(JCContext context, String name,
        String attributeName) throws IOException {
        try {
            this.context = context.duplicate();

            // The named entry is resolved on the duplicate, so the caller's context keeps its
            // original target.
            this.context.resolve(131138, name);

            this.context.authenticate();

            JCValue[] values =
                new JCValue[] {
                new JCStreamValue(attributeName, 5, 0L,
                    new JCTimestamp()) };

            JClient.modifyEntry(this.context, values);

            NDSStreamAttributeInputStream.openStream(this.context,
                attributeName, 2);

            JClient.writeStream(this.context, 0L, 0L, new byte[1]);
        } catch (JCException jce) {
            if (this.context != null) {
                this.context.free();
                this.context = null;
            }

            throw new IOException(jce.toString());
        }
    }

    /**
    *  Closes this output stream and releases any system resources associated
    * with the stream. Closing a previously-closed stream has no effect.
    */
    public void close() throws IOException {
        this.pos = 0;

        try {
            // The null check makes a second close a no-op. If closeStream throws, the context
            // stays set, so a later close or finalize tries again.
            if (this.context != null) {
                JClient.closeStream(this.context);
                context.free();
                context = null;
            }
        } catch (JCException jce) {
            throw new IOException(jce.toString());
        }

        super.close();
    }

    /**
    * Cleans up before going away
    *
    * @exception  Throwable  The Object's finalize method
    */
    public void finalize() throws Throwable {
        // An IOException from close is ignored so that finalize always reaches super.finalize().
        try {
            this.close();
        } catch (IOException ioe) // we don't care!
        {
        }

        super.finalize();
    }

    /**
    *  Writes to this output stream the specified byte. The general contract
    * for write is that one byte is written to the output stream.
    */
    public void write(int b) throws IOException {
        this.write(new byte[] { (byte) b }, 0, 1);
    }

    /**
    *  Writes <code>buf.length</code> bytes from the specified byte array to
    * this output stream. The general contract for <code>write(b)</code> is
    * that it should have exactly the same effect as the call:<br>
    * <code>write(buf, 0, buf.length)</code>
    */
    public void write(byte[] buf) throws IOException {
        this.write(buf, 0, buf.length);
    }

    /**
    *  Writes <code>len</code> bytes from the the specified byte array buffer
    * starting at offset <code>off</code> to this output stream. The general
    * contract for <code>write(buf, off, len)</code> is that some of the bytes
    * in the array <code>buf</code> are written to the output stream in order;
    * element <code>buf[off]</code> is the first byte written and
    * <code>buf[off+len-1]</code> is the last one written.
    */
    public void write(byte[] buf, int off, int len) throws IOException {
        int written = 0;

        try {
            // writeStream takes no array offset, so a slice starting past 0 is copied into its own
            // array first.
            if (off == 0) {
                written = (int) JClient.writeStream(this.context, this.pos, len, buf);
            } else {
                byte[] slice = new byte[len];
                System.arraycopy(buf, off, slice, 0, len);
                written = (int) JClient.writeStream(this.context, this.pos, len, slice);
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        }

        // The position advances by the count writeStream returns, not by len.
        this.pos += written;

        return;
    }
}
