/*
 * An exception carrying an integer code and an optional wrapped Throwable. The JCException
 * constructors turn selected directory error codes into VR_RETRY_ERROR, and all other codes into
 * 0. getSeverity maps the code to "fatal", "retry" or "error". When an exception is wrapped,
 * printStackTrace and toString report it instead of this one.
 */
package com.novell.nds.dirxml.engine;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import novell.jclient.JCException;

public class VRDException extends Exception {
    /** The base for VRD exception codes. */
    public static final int VR_ERR_BASE = -300;
    /**
     * Codes in this block start at -300 + 25 = -275, so the seven codes run from -275 to -269.
     */
    public static final int VR_EXCEPTION_OFFSET = 25;


    public static final int VR_VRDEXCEPTION_BLOCK_BEGIN = VRDException.VR_ERR_BASE+VRDException.VR_EXCEPTION_OFFSET;
    public static final int VR_UNEXPECTED_ATTR_NAME = VRDException.VR_VRDEXCEPTION_BLOCK_BEGIN + 0;
    public static final int VR_INVALID_NUM_OF_VAL_COMP = VRDException.VR_VRDEXCEPTION_BLOCK_BEGIN + 1;
    public static final int VR_UNKNOWN_SYNTAX = VRDException.VR_VRDEXCEPTION_BLOCK_BEGIN + 2;
    public static final int VR_DRIVER_NOT_CONFIGURED = VRDException.VR_VRDEXCEPTION_BLOCK_BEGIN + 3;
    public static final int VR_MISSING_REQUIRED_ATTR = VRDException.VR_VRDEXCEPTION_BLOCK_BEGIN + 4;

    /**
     * -275 + 5 = -270.
     */
    public static final int VR_FATAL_DRIVER_ERROR = VRDException.VR_VRDEXCEPTION_BLOCK_BEGIN + 5;
    /**
     * -275 + 6 = -269.
     */
    public static final int VR_RETRY_ERROR = VRDException.VR_VRDEXCEPTION_BLOCK_BEGIN + 6;

    private Throwable wrappedException;
    private int iErrorCode ;

    /**
     * Code 0 belongs to none of the constants, so getSeverity returns "error".
     */
    public VRDException() {
        wrappedException = null;
        iErrorCode = 0;
    }

    public VRDException(int code) {
        super();
        iErrorCode = code;
        wrappedException = null;
    }
    
    public VRDException(int code, String message) {
        super(message);
        wrappedException = null;
        iErrorCode = code;
    }

    public VRDException(String message) {
        super(message);
        wrappedException = null;
        iErrorCode = 0;
    }

    /**
     * The message is the full stack-trace text of t. A JCException whose static type is Throwable
     * ends up here rather than in the JCException constructor, but it still gets its retry code
     * mapped.
     */
    public VRDException(Throwable t) {
        super(getStackTraceString(t));
        wrappedException = t;
        if (t instanceof JCException) {
            checkWrappedJCException((JCException) t);
        } else {
            iErrorCode = 0;
        }
    }

    /**
     * The message joins getMessage and getErrorText with a single space.
     */
    public VRDException(JCException t) {
        super(t.getMessage() + " " + t.getErrorText()) ;
        wrappedException = t;
        checkWrappedJCException(t);
    }

    /**
     * Only the listed codes map to VR_RETRY_ERROR; any other code becomes 0, so the JCException's
     * own code is not kept in iErrorCode.
     */
    private void checkWrappedJCException(JCException t) {
        // these error codes are treated as retryable
        switch (t.getErrorCode()) {
            case -635:
            case -637:
            case -774:
            case -673:
            case -663:
            case -654:
            case -685:
            case -626:
            case -625:
            case -634:
                iErrorCode = VRDException.VR_RETRY_ERROR;
                break;
            default:
                iErrorCode = 0;
                break;
        }
    }

    public int getErrorCode() {
        return iErrorCode;
    }
    
    /**
     * For example, code -269 gives "retry", code -270 gives "fatal", and 0 or any other code gives
     * "error".
     */
    public String getSeverity() {
        String sReturn = "error";
        switch (iErrorCode) {
            case VR_FATAL_DRIVER_ERROR:
                sReturn = "fatal";
                break;
            case VR_RETRY_ERROR:
                sReturn = "retry";
                break;
            default:
                break;
        }
        return sReturn;
    }

    /**
     * Convert a throwable's stack trace to a string
     **/
    private static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        // Autoflush makes sure the trace text reaches the StringWriter before it is read.
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * When an exception is wrapped, we want to print its stack trace instead of ours.
     **/
    public void printStackTrace() {
        // With a wrapped exception present, only its trace is printed, so this exception's own
        // frames never appear.
        if (wrappedException != null) {
            wrappedException.printStackTrace();
        } else {
            super.printStackTrace();
        }
    }

    /**
     * When an exception is wrapped, we want to print its stack trace instead of ours.
     **/
    public void printStackTrace(PrintStream s) {
        if (wrappedException != null) {
            wrappedException.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    /**
     * When an exception is wrapped, we want to print its stack trace instead of ours.
     **/
    public void printStackTrace(PrintWriter s) {
        if (wrappedException != null) {
            wrappedException.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    /**
     * We want this to return details from the wrapped exception
     **/
    public String toString() {
        // The class name shown is that of the wrapped exception, not VRDException.
        if (wrappedException != null) {
            return wrappedException.toString();
        } else {
            return super.toString();
        }
    }

}
