/*
 * Defines a fatal JDO exception whose constructors all funnel into the message, nested-array and
 * failed-object form. A single nested throwable is wrapped in a one-element array, while the
 * no-nested forms pass a null array.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOFatalException;

public class FatalException
    extends JDOFatalException implements Serializable {

    public FatalException() {
        this("");
    }

    public FatalException(String msg) {
        this(msg, (Object) null);
    }

    public FatalException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public FatalException(String msg, Throwable nested) {
        // Passing a null nested throwable here still yields a one-element array holding null,
        // unlike the null array of the message-only forms.
        this(msg, new Throwable[]{ nested }, null);
    }

    public FatalException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }

    public FatalException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested, failed);
    }

    public FatalException(String msg, Throwable nested, Object failed) {
        this(msg, new Throwable[]{ nested }, failed);
    }

    /**
     * When the failed object and nested exceptions both pass Exceptions.isSerializable, the
     * exception writes itself. Otherwise it writes a new instance whose message is this
     * exception's toString() text, with the replaced nested throwables and failed object.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject())
            && Exceptions.isSerializable(getNestedExceptions()))
            return this;
        return new FatalException(toString(),
            Exceptions.replaceNestedThrowables(getNestedExceptions()),
            Exceptions.replaceFailedObject(getFailedObject()));
    }
}
