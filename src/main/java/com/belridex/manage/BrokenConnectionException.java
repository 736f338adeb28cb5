package com.belridex.manage;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * This exception is thrown by a component that detects that its connection
 * to another component has been broken.
 */
public class BrokenConnectionException
    extends NestableRuntimeException
{
    /**
     * Creates a <code>BrokenConnectionException</code> with the given
     * message.
     */
    public BrokenConnectionException (String msg)
    {
        // This is an unchecked exception, so callers of registerInterest are not forced to catch
        // it.
        super (msg);
    }

    /**
     * Creates a <code>BrokenConnectionException</code> to wrap the given
     * exception.
     */
    public BrokenConnectionException (Throwable nested)
    {
        // ManagerClientImpl uses this form to wrap the IOException from a failed write.
        super (nested);
    }

    /**
     * Creates a <code>BrokenConnectionException</code> with the given
     * message, and wrapping the given exception.
     */
    public BrokenConnectionException (String msg, Throwable nested)
    {
        super (msg, nested);
    }
}
