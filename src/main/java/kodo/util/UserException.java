/*
 * User-error exception whose public constructors all lead to one private constructor taking a
 * message, nested throwables and a failed object. Its writeReplace swaps in a copy built from
 * serializable replacements.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOUserException;

/**
 * A user error; serializes like the other exception types, replacing
 * parts that do not serialize.
 */
public class UserException
    extends JDOUserException
    implements Serializable
{
    public UserException ()
    {
        this ("");
    }

    public UserException (String msg)
    {
        this (msg, (Object) null);
    }

    public UserException (String msg, Object failed)
    {
        this (msg, (Throwable[]) null, failed);
    }

    /**
     * Wraps the single cause in a one-element array, so a null cause gives an array holding null
     * rather than a null array.
     */
    public UserException (String msg, Throwable nested)
    {
        this (msg, new Throwable[] { nested }, null);
    }

    public UserException (String msg, Throwable[] nested)
    {
        this (msg, nested, null);
    }

    private UserException (String msg, Throwable[] nested, Object failed)
    {
        super (msg, nested, failed);
    }

    public Object writeReplace ()
        throws ObjectStreamException
    {
        if (Exceptions.isSerializable (getFailedObject ())
            && Exceptions.isSerializable (getNestedExceptions ()))
            return this;
        // The copy's message is this exception's toString () text, and both the nested throwables
        // and the failed object pass through the Exceptions replacement helpers.
        return new UserException (toString (),
            Exceptions.replaceNestedThrowables (getNestedExceptions ()),
            Exceptions.replaceFailedObject (getFailedObject ()));
    }
}
