/*
 * Defines an optimistic-lock failure, either for one failed object or for an array of nested
 * failures. For one object, the localized message names the object and its JDO object id. For an
 * array, the message gives the count and the ids of the failed objects.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;

import serp.util.Localizer;

public class OptimisticVerificationException
    extends JDOOptimisticVerificationException implements Serializable {

    private static final Localizer _loc = Localizer.forPackage(
        OptimisticVerificationException.class);

    public OptimisticVerificationException(Object failed) {
        this(_loc.get("opt-lock", failed, JDOHelper.getObjectId(failed)),
            failed);
    }

    public OptimisticVerificationException(String msg, Object failed) {
        super(msg, failed);
    }

    public OptimisticVerificationException(String msg, Throwable nested) {
        super(msg, nested);
    }

    public OptimisticVerificationException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    public OptimisticVerificationException(Throwable[] nested) {
        // Uses the single-failure message key only for exactly one nested exception. A null array
        // counts as zero and selects the multi key.
        super(_loc.get((nested == null || nested.length != 1)
            ? "opt-lock-nested-multi" : "opt-lock-nested-single",
            new Integer((nested == null) ? 0 : nested.length),
            getFailedObjectIds(nested)), nested);
    }

    /**
     * Takes object ids only from nested JDOOptimisticVerificationExceptions that have a failed
     * object. Example: three nested, one of another type, gives at most two ids.
     */
    private static List getFailedObjectIds(Throwable[] t) {
        List failed = new ArrayList((t == null) ? 0 : t.length);
        for (int i = 0; t != null && i < t.length; i++)
            if (t[i] instanceof JDOOptimisticVerificationException) {
                Object ob = ((JDOException) t[i]).getFailedObject();
                if (ob != null)
                    failed.add(JDOHelper.getObjectId(ob));
            }
        return failed;
    }

    public Object writeReplace()
        throws ObjectStreamException {
        if (Exceptions.isSerializable(getFailedObject())
            && Exceptions.isSerializable(getNestedExceptions()))
            return this;
        // When nested exceptions exist, the replacement is built from them alone and drops the
        // failed object. Otherwise the one-argument constructor regenerates the message from the
        // replaced failed object. Either way the original message text is not kept.
        if (getNestedExceptions() != null)
            return new OptimisticVerificationException(
                Exceptions.replaceNestedThrowables(getNestedExceptions()));
        return new OptimisticVerificationException(
            Exceptions.replaceFailedObject(getFailedObject()));
    }
}
