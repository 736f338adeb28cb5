/*
 * Fatal user-error JDO exception. Its constructors normalize to message, nested array and failed
 * object, defaulting absent ones to null. writeReplace keeps serialization from failing on
 * unwritable nested exceptions or failed objects.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalUserException;

public class FatalUserException
    extends JDOFatalUserException  implements Serializable {

    public FatalUserException() {
        this("");
    }

    public FatalUserException(String msg) {
        this(msg, (Object) null);
    }

    public FatalUserException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    /**
     * A single nested throwable is boxed into a one-element array, so null becomes {null}.
     */
    public FatalUserException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested }, (Object) null);
    }

    public FatalUserException(String msg, Throwable[] nested) {
        this(msg, nested, (Object) null);
    }

    public FatalUserException(String msg, Throwable nested,
        Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    public FatalUserException(String msg, Throwable[] nested,
        Object failed) {
        super(msg, nested, failed);
    }

    /**
     * This instance is returned when a trial write of both parts succeeds. Otherwise a copy is
     * returned with the toString() message, nested exceptions turned into text-only Exceptions
     * where needed, and the failed object replaced by its object id, string or class name.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject()) && 
            Exceptions.isSerializable(getNestedExceptions())) {
            return this;
        } else {
            return new FatalUserException(toString(), 
                Exceptions.replaceNestedThrowables(getNestedExceptions()), 
                Exceptions.replaceFailedObject(getFailedObject()));
        }
    }
}
