/*
 * Fatal JDO exception whose overloads all end in the message, nested-array and failed-object
 * constructor, with missing values set to null. On serialization, writeReplace decides whether
 * this instance or a sanitized copy is written.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalException;

public class FatalException
    extends JDOFatalException  implements Serializable {

    public FatalException() {
        this(""); 
    }

    public FatalException(String msg) {
        this(msg, (Object) null);
    }

    public FatalException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    /**
     * Note the wrap: passing null here yields an array of length one containing null.
     */
    public FatalException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested }, (Object) null);
    }

    public FatalException(String msg, Throwable[] nested) {
        this(msg, nested, (Object) null);
    }

    public FatalException(String msg, Throwable[] nested,
        Object failed) {
        super(msg, nested, failed);
    }

    public FatalException(String msg, Throwable nested,
        Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    /**
     * The sanitized copy takes toString() as its message. It gets nested throwables converted
     * entry by entry to text-only Exceptions where unwritable, and a failed object reduced to its
     * object id, string or class name.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject()) && 
            Exceptions.isSerializable(getNestedExceptions())) {
            return this;
        } else {
            return new FatalException(toString(), 
                Exceptions.replaceNestedThrowables(getNestedExceptions()), 
                Exceptions.replaceFailedObject(getFailedObject()));
        }
    }
}
