/*
 * JDO datastore exception that routes every constructor into the three-argument super call. Absent
 * nested exceptions or failed object become null. Serialization goes through writeReplace, which
 * swaps in a writable copy when the originals cannot be written.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDODataStoreException;

public class DataStoreException
    extends JDODataStoreException  implements Serializable {

    public DataStoreException() {
        this(""); 
    }

    public DataStoreException(String msg) {
        this(msg, (Object) null);
    }

    public DataStoreException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    /**
     * Wrapping a single nested throwable always makes a one-element array, even when that
     * throwable is null.
     */
    public DataStoreException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested }, (Object) null);
    }

    public DataStoreException(String msg, Throwable[] nested) {
        this(msg, nested, (Object) null);
    }

    public DataStoreException(String msg, Throwable[] nested,
        Object failed) {
        super(msg, nested, failed);
    }

    public DataStoreException(String msg, Throwable nested,
        Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    /**
     * Returns this only when the failed object and the nested array both survive a trial write.
     * Otherwise the copy's message is the original's toString() text, and its parts come from
     * Exceptions.replaceNestedThrowables and replaceFailedObject. That copy may hold null nested
     * exceptions if even the stringified array cannot be written.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject()) && 
            Exceptions.isSerializable(getNestedExceptions())) {
            return this;
        } else {
            return new DataStoreException(toString(), 
                Exceptions.replaceNestedThrowables(getNestedExceptions()), 
                Exceptions.replaceFailedObject(getFailedObject()));
        }
    }
}
