/*
 * Defines a fatal internal JDO exception that takes only a message and nested throwables; no
 * constructor here accepts a failed object.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalInternalException;

public class FatalInternalException
    extends JDOFatalInternalException implements Serializable {

    public FatalInternalException() {
        this("");
    }

    public FatalInternalException(String msg) {
        this(msg, (Throwable[]) null);
    }

    public FatalInternalException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested });
    }

    public FatalInternalException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    /**
     * The replacement is built from toString() and the replaced nested throwables alone, so it
     * never carries a failed object.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject())
            && Exceptions.isSerializable(getNestedExceptions()))
            return this;
        return new FatalInternalException(toString(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()));
    }
}
