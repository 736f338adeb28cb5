package kodo.query;

import java.util.Collection;
import java.util.Iterator;

import kodo.runtime.KodoPersistenceManager;

/**
 * <p>Implements the min JDOQL function.</p>
 *
 * <dl>
 * <dt>output value:</dt><dd>the parameter with the minimum value.</dd>
 * </dl>
 */
public class Min
    implements AggregateListener {

    /**
     * the tag used for this function.
     */
    public static final String TAG = "min";

    public String getTag() {
        return TAG;
    }

    public boolean expectsArgument() {
        return true;
    }

    public Object evaluate(Collection args, Collection candidates, 
        KodoPersistenceManager pm) {

        // An empty argument collection returns null. Arguments must be mutually Comparable, and
        // ties keep the earliest.
        Comparable min = null;
        for (Iterator itr = args.iterator(); itr.hasNext();) {
            Comparable cur = (Comparable)itr.next();
            if (min == null || min.compareTo(cur) > 0)
                min = cur;
        }
        return (Object)min;
    }
}
