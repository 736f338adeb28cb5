/*
 * Unsupported-option exception that serializes as itself or, when parts of it will not serialize,
 * as a substitute copy.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOUnsupportedOptionException;

/**
 * A requested option or feature is not supported.
 */
public class UnsupportedOptionException
    extends JDOUnsupportedOptionException
    implements Serializable
{
    public UnsupportedOptionException ()
    {
        this ("");
    }

    public UnsupportedOptionException (String msg)
    {
        super (msg);
    }

    private UnsupportedOptionException (String msg, Throwable[] nested)
    {
        super (msg, nested);
    }

    /**
     * Returns this when both the failed object and the nested exceptions pass
     * Exceptions.isSerializable. Otherwise it returns a copy that keeps only the toString () text
     * and the replaced nested throwables, and drops the failed object.
     */
    public Object writeReplace ()
        throws ObjectStreamException
    {
        if (Exceptions.isSerializable (getFailedObject ())
            && Exceptions.isSerializable (getNestedExceptions ()))
            return this;
        return new UnsupportedOptionException (toString (),
            Exceptions.replaceNestedThrowables (getNestedExceptions ()));
    }
}
