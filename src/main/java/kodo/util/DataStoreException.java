/*
 * A datastore exception whose constructors all funnel into the three-argument form, wrapping a
 * single nested throwable into a one-element array. During serialization, writeReplace keeps this
 * instance only if its failed object and nested exceptions serialize; otherwise it substitutes a
 * copy whose parts were replaced through the Exceptions helpers.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDODataStoreException;

/**
 * Generic datastore error that is not the result of a specific operation.
 */
public class DataStoreException
    extends JDODataStoreException
    implements Serializable {

    public DataStoreException() {
        this("");
    }

    public DataStoreException(String msg) {
        this(msg, (Object) null);
    }

    public DataStoreException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public DataStoreException(String msg, Throwable nested) {
        // A null nested throwable still becomes a one-element array holding null.
        this(msg, new Throwable[]{nested}, (Object) null);
    }

    public DataStoreException(String msg, Throwable[] nested) {
        this(msg, nested, (Object) null);
    }

    public DataStoreException(String str, Throwable[] t, Object o) {
        super(str, t, o);
    }

    public DataStoreException(String str, Throwable t, Object o) {
        this(str, new Throwable[]{t}, o);
    }

    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(this.getFailedObject())
            && Exceptions.isSerializable(this.getNestedExceptions()))
            return this;

        // The substitute's message is this exception's toString text.
        return new DataStoreException(this.toString(),
            Exceptions.replaceNestedThrowables
                (this.getNestedExceptions()),
            Exceptions.replaceFailedObject(this.getFailedObject()));
    }
}
