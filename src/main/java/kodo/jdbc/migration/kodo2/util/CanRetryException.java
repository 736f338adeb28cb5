/*
 * Retryable JDO exception whose constructors all chain into the three-argument form, with nested
 * exceptions and the failed object defaulting to null. When the exception is serialized,
 * writeReplace can substitute a copy built from writable parts.
 */
package kodo.jdbc.migration.kodo2.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOCanRetryException;

public class CanRetryException
    extends JDOCanRetryException implements Serializable {

    public CanRetryException() {
        this("");
    }

    public CanRetryException(String msg) {
        this(msg, (Object) null);
    }

    public CanRetryException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    /**
     * A null nested argument still gives a one-element array holding null, not a null array.
     */
    public CanRetryException(String msg, Throwable nested) {
        this(msg, new Throwable[]{ nested }, null);
    }

    public CanRetryException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }

    public CanRetryException(String msg, Throwable nested, Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    public CanRetryException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }

    /**
     * The check test-writes both parts to a byte stream. If either fails, the copy uses the
     * original's toString() as its message. Unwritable nested entries become plain Exceptions of
     * their text, and the failed object falls back to its object id, then its string, then its
     * class name.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject()) && 
            Exceptions.isSerializable(getNestedExceptions())) {
            return this;
        } else {
            return new CanRetryException(toString(), 
                Exceptions.replaceNestedThrowables(getNestedExceptions()), 
                Exceptions.replaceFailedObject(getFailedObject()));
        }
    }
}
