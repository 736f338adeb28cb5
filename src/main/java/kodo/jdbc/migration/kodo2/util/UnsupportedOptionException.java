/*
 * A JDO unsupported-option exception whose constructors all lead to the (String, Throwable[])
 * form. Before serialization, writeReplace keeps this instance when Exceptions reports the failed
 * object and the nested exceptions as serializable. Otherwise it sends a copy that carries this
 * exception's toString text and replaced nested throwables, and the failed object is dropped.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOUnsupportedOptionException;

/**
 * Indicates that a requested feature is not supported by the JDO 
 * implementation.
 *
 */
public class UnsupportedOptionException
    extends JDOUnsupportedOptionException
    implements Serializable {

    public UnsupportedOptionException() {
        this("");
    }

    public UnsupportedOptionException(String msg) {
        // The cast picks the array overload; a bare null would match both constructors and not
        // compile.
        this(msg, (Throwable[]) null);
    }

    public UnsupportedOptionException(String msg, Throwable nested) {
        this(msg, new Throwable[]{nested});
    }

    public UnsupportedOptionException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(super.getFailedObject()) &&
            Exceptions.isSerializable(super.getNestedExceptions()))
            return this;

        return new UnsupportedOptionException(super.toString(),
            Exceptions.replaceNestedThrowables(super.getNestedExceptions()));
    }
}
