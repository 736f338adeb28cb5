/*
 * Fatal datastore exception built from a message and nested exceptions only. writeReplace gives a
 * writable substitute when serialization of its parts would fail.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalDataStoreException;

public class FatalDataStoreException
    extends JDOFatalDataStoreException  implements Serializable {


    public FatalDataStoreException() {
        this(""); 
    }

    public FatalDataStoreException(String msg) {
        this(msg, (Throwable) null);
    }


    public FatalDataStoreException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested });
    }

    public FatalDataStoreException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    /**
     * Both the failed object and the nested array are test-written. The substitute carries only
     * the toString() message and the replaced nested array, so it has no failed object.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject()) && 
            Exceptions.isSerializable(getNestedExceptions())) {
            return this;
        } else {
            return new FatalDataStoreException(toString(), 
                Exceptions.replaceNestedThrowables(getNestedExceptions()));
        }
    }
}
