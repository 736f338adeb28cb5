/*
 * Defines a fatal JDO user exception with the same constructor set as FatalException. Every
 * constructor reaches the message, nested-array and failed-object form, and a single nested
 * throwable is wrapped in a one-element array.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalUserException;

public class FatalUserException
    extends JDOFatalUserException implements Serializable {

    public FatalUserException() {
        this("");
    }

    public FatalUserException(String msg) {
        this(msg, (Object) null);
    }

    public FatalUserException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public FatalUserException(String msg, Throwable nested) {
        // A null nested throwable becomes a one-element array containing null, not a null array.
        this(msg, new Throwable[]{ nested }, null);
    }

    public FatalUserException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }

    public FatalUserException(String msg, Throwable nested, Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    public FatalUserException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }

    /**
     * Writes itself only if Exceptions.isSerializable accepts both the failed object and nested
     * exceptions. Otherwise it writes a copy whose message is toString() and whose nested
     * throwables and failed object come from the Exceptions replace methods.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject())
            && Exceptions.isSerializable(getNestedExceptions()))
            return this;
        return new FatalUserException(toString(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()),
            Exceptions.replaceFailedObject(getFailedObject()));
    }
}
