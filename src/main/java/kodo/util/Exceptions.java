/*
 * Checks whether objects serialize by actually writing them to an in-memory stream, and builds
 * serializable substitutes for failed objects and nested throwables. The exception classes call
 * these from writeReplace.
 */
package kodo.util;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jdo.JDOHelper;

/**
 * Static utility methods for manipulating exceptions.
 *
 */
class Exceptions {
    /**
     * Return whether the specified object is serializable.
     */
    public static boolean isSerializable(Object ob) {
        // An object not declared Serializable is rejected without trying; null passes through and
        // writes successfully, so null counts as serializable.
        if (ob != null && !(ob instanceof Serializable))
            return false;

        try {
            // A full write catches nested fields that cannot serialize; any failure yields false.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ob);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Return the specified exception if it is serializable, <code>null</code>
     * if not.
     */
    public static Exception checkSerialize(Exception e) {
        return (isSerializable(e)) ? e : null;
    }

    static Object replaceFailedObject(Object ob) {
        if (ob == null)
            return null;
        if (isSerializable(ob))
            return ob;

        // try to replace the object with its ID
        try {
            // The object's id is tried next; a failure here is swallowed so the toString fallback
            // still runs.
            Object id = JDOHelper.getObjectId(ob);
            if (id != null && isSerializable(id))
                return id;
        } catch (Throwable t) {
        }

        // last resort, use a toString
        try {
            return ob.toString();
        } catch (Exception e) {
            // If toString throws an Exception, the class name is used.
            return ob.getClass().getName();
        }
    }

    static Throwable[] replaceNestedThrowables(Throwable[] nested) {
        try {
            if (nested == null || nested.length == 0)
                return nested;

            // The whole array is checked first; otherwise each element is kept or replaced by a
            // plain Exception carrying its toString text. Null elements count as serializable and
            // are kept.
            if (isSerializable(nested))
                return nested;
            Throwable[] newNested = new Throwable[nested.length];
            for (int i = 0; i < nested.length; i++) {
                if (isSerializable(nested[i]))
                    newNested[i] = nested[i];
                else
                    newNested[i] = new Exception(nested[i].toString());
            }
            return (isSerializable(newNested)) ? newNested : null;
        } catch (Exception e) {
        }

        return null;
    }
}
