/*
 * A fatal datastore exception that carries nested throwables but no failed object. Its
 * writeReplace substitutes a copy with serializable nested throwables when the original's parts
 * cannot be serialized.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalDataStoreException;

/**
 * Generic fatal datastore error that is not the result of a specific operation.
 */
public class FatalDataStoreException
    extends JDOFatalDataStoreException
    implements Serializable {

    public FatalDataStoreException() {
        this("");
    }

    public FatalDataStoreException(String msg) {
        // A null throwable is wrapped into a one-element array holding null.
        this(msg, (Throwable) null);
    }

    public FatalDataStoreException(String str, Throwable t) {
        this(str, new Throwable[]{t});
    }

    public FatalDataStoreException(String str, Throwable[] t) {
        super(str, t);
    }

    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(this.getFailedObject())
            && Exceptions.isSerializable(this.getNestedExceptions()))
            return this;

        // The substitute carries only the toString message and the replaced throwables, since no
        // constructor here accepts a failed object.
        return new FatalDataStoreException(this.toString(),
            Exceptions.replaceNestedThrowables
                (this.getNestedExceptions()));
    }
}
