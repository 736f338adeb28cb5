/*
 * Identifies an object by a class plus a long value. Its toString form "className-id" is what the
 * string constructors parse back.
 */
package kodo.util;

import java.io.Serializable;

import serp.util.Localizer;

/**
 * Id object. Allocate one by setting the {@link #type} and {@link #id}
 * fields directly.
 *
 * @nojavadoc
 */
public class Id
    implements Serializable {

    private static final Localizer _loc = Localizer.forPackage(Id.class);

    public long id = 0L;
    public Class type = null;

    public Id() {
    }

    public Id(String str) {
        this(str, (ClassLoader) null);
    }

    public Id(String str, ClassLoader loader) {
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();

        // Splits at the first dash: for "a.B-42", the type is loaded from "a.B" and id becomes 42.
        // With no dash, indexOf gives -1, substring throws, and that failure is rethrown as a
        // UserException.
        int dash = str.indexOf('-');
        try {
            type = Class.forName(str.substring(0, dash), true, loader);
            id = Long.parseLong(str.substring(dash + 1));
        } catch (Throwable t) {
            throw new UserException(_loc.get("string-id", str), t);
        }
    }

    public Id(String str, Class cls) {
        if (cls == null)
            throw new NullPointerException("cls == null");

        // Only the text after the first dash is parsed. With no dash, dash + 1 is 0, so a bare
        // "42" is accepted as id 42.
        int dash = str.indexOf('-');
        try {
            type = cls;
            id = Long.parseLong(str.substring(dash + 1));
        } catch (Throwable t) {
            throw new UserException(_loc.get("string-id", str), t);
        }
    }

    public Id(long id, Class cls) {
        this.id = id;
        this.type = cls;
    }

    public int hashCode() {
        int typeHash = (type == null) ? 0 : type.hashCode();
        // Sums id and the class hash, then takes the remainder by Integer.MAX_VALUE; a negative
        // sum gives a negative hash.
        return (int) ((id + typeHash) % Integer.MAX_VALUE);
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;

        Id other = (Id) obj;
        // Types are compared by identity, so same-named classes from different loaders make
        // unequal ids.
        return ((other.id == id) && (other.type == type));
    }

    public String toString() {
        String typeName = (type == null) ? "?" : type.getName();
        return typeName + "-" + id;
    }
}
