package kodo.jdbc.migration.kodo2.util;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jdo.JDOHelper;

class Exceptions {

    /**
     * Being Serializable is not enough, since a field may still fail, so a trial write to a
     * throwaway buffer is the real test; any error, even an Error, counts as not serializable.
     */
    public static boolean isSerializable(Object obj) {
        if (obj != null && !(obj instanceof Serializable)) {
            return false;
        }

        try {
            new ObjectOutputStream(new ByteArrayOutputStream()).
                writeObject(obj);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Return the same exception if serialiable, or null if not.
     */
    public static Exception checkSerialize(Exception ex) {
        return (isSerializable(ex)) ? ex : null;
    }

    /**
     * Return the failed object passed in if serializable,
     * else its object id if that is serializable, else the String
     * version of it, or its class name if not convertable to a String.
     */
    static Object replaceFailedObject(Object failed) {
        if (failed == null) {
            return null;
        } else if (isSerializable(failed)) {
            return failed;
        }

        // Next best is the object id; any failure reaching it is ignored so the string fallback
        // below still runs.
        try {
            Object tmp = JDOHelper.getObjectId(failed);

            if (tmp != null && isSerializable(tmp)) {
                return tmp;
            }
        } catch (Exception e) { }

        try {
            return failed.toString();
        } catch (Exception e) {
            return failed.getClass().getName();
        }
    }

    /**
     * Return list of nested exceptions passed in if serializable,
     * return same, but using the toString version of them if not,
     * and null if not convertable to Strings.
     */
    static Throwable[] replaceNestedThrowables(Throwable[] nested) {
        // A null or empty array is returned unchanged; when even the rebuilt array cannot be
        // written, null is returned and the nested causes are lost.
        try {
            if (nested == null || nested.length == 0) {
                return nested;
            }

            if (isSerializable(nested)) {
                return nested;
            }

            Throwable[] ret = new Throwable[nested.length];

            for (int i = 0; i < nested.length; i++) {
                if (isSerializable(nested[i])) {
                    ret[i] = nested[i];
                } else {
                    // Only the text survives; the original type and stack trace are dropped.
                    ret[i] = new Exception(nested[i].toString());
                }
            }

            if (isSerializable(ret)) {
                return ret;
            }
        } catch (Exception e) { }

        return null;
    }
}
