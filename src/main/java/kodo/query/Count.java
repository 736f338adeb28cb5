package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * Aggregate function: the number of non-null argument values, as a Long.
 */
public class Count
    implements AggregateListener
{
    /**
     * The tag ("count").
     */
    public static final String TAG = "count";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArgument ()
    {
        return true;
    }

    public Object evaluate (Collection args, Collection candidates,
        KodoPersistenceManager pm)
    {
        // This is args.size() as a Long. No argument values gives 0, whereas avg gives null.
        return new Long (args.size ());
    }
}
