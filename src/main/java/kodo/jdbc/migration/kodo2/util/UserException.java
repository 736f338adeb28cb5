/*
 * A JDO user exception whose constructors all lead to the (String, Throwable[], Object) form,
 * taking a message, nested exceptions and an optional failed object. Before serialization,
 * writeReplace keeps this instance when Exceptions reports both the failed object and the nested
 * exceptions as serializable. Otherwise it substitutes a new instance built from this exception's
 * toString text and the replaced nested throwables and failed object.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOUserException;

/**
 * Indicates a user error.
 */
public class UserException extends JDOUserException
        implements Serializable {

    public UserException() {
        this("");
    }

    public UserException(String msg) {
        // The cast routes a null failed object to the (String, Object) constructor rather than the
        // Throwable overload.
        this(msg, (Object) null);
    }

    public UserException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public UserException(String msg, Throwable nested) {
        this(msg, new Throwable[]{nested}, null);
    }

    public UserException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }

    public UserException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }

    public UserException(String msg, Throwable nested, Object failed) {
        this(msg, new Throwable[]{nested}, failed);
    }

    public Object writeReplace()
            throws ObjectStreamException {
        if (Exceptions.isSerializable(super.getFailedObject()) &&
                Exceptions.isSerializable(super.getNestedExceptions()))
            return this;

        // Unlike UnsupportedOptionException, this replacement keeps a replaced form of the failed
        // object.
        return new UserException(super.toString(), Exceptions.replaceNestedThrowables(super.getNestedExceptions()),
                Exceptions.replaceFailedObject(super.getFailedObject()));
    }
}
