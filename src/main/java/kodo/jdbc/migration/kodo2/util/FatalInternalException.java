/*
 * Internal fatal exception carrying only a message and nested exceptions. writeReplace substitutes
 * a copy when those cannot be serialized.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalInternalException;

public class FatalInternalException
    extends JDOFatalInternalException implements Serializable {

    public FatalInternalException() {
        this(""); 
    }

    public FatalInternalException(String msg) {
        // Here the default is a null array, while the single-throwable form below makes a
        // one-element array.
        this(msg, (Throwable[]) null);
    }

    public FatalInternalException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested });
    }

    public FatalInternalException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    /**
     * If either check fails, the copy keeps the toString() message and replaced nested exceptions,
     * and it never has a failed object.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject()) && 
            Exceptions.isSerializable(getNestedExceptions())) {
            return this;
        } else {
            return new FatalInternalException(toString(), 
                Exceptions.replaceNestedThrowables(getNestedExceptions()));
        }
    }
}
