package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOCanRetryException;

/**
 * Exceptional condition that can be retried. Any transaction that fails with
 * this exception may legally be retried by the programmer. The exception may
 * be retried by restarting the transaction.
 */
public class CanRetryException
    extends JDOCanRetryException
    implements Serializable {

    public CanRetryException() {
        // An empty message is used rather than null.
        this("");
    }

    public CanRetryException(String msg) {
        this(msg, (Object) null);
    }

    public CanRetryException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public CanRetryException(String str, Throwable t) {
        this(str, new Throwable[]{t}, null);
    }

    public CanRetryException(String str, Throwable[] t) {
        this(str, t, null);
    }

    public CanRetryException(String str, Throwable t, Object o) {
        this(str, new Throwable[]{t}, o);
    }

    public CanRetryException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }

    /**
     * Returns this when the failed object and nested exceptions serialize as they are; otherwise
     * builds a copy whose nested throwables and failed object are replaced with serializable
     * substitutes.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(this.getFailedObject())
            && Exceptions.isSerializable(this.getNestedExceptions()))
            return this;

        // The copy takes toString() of this exception as its message, so the class name prefix
        // becomes part of the new message.
        return new CanRetryException(this.toString(),
            Exceptions.replaceNestedThrowables
                (this.getNestedExceptions()),
            Exceptions.replaceFailedObject(this.getFailedObject()));
    }
}
