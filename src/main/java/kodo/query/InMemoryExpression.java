package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * Base class for expressions evaluated in memory against a candidate,
 * with the query variables as they are bound at the time.
 */
abstract class InMemoryExpression
    implements Expression
{
    /**
     * Whether the candidate satisfies this expression.
     */
    public abstract boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params);

    /**
     * Evaluate, counting a navigation through null or a failed cast as
     * false, as JDOQL asks.
     */
    public boolean test (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // Only these two exceptions become false; any other runtime failure in the expression
        // still reaches the caller.
        try
        {
            // Subclasses combining expressions may call test on parts so one failing side does not
            // fail the whole.
            return evaluate (candidate, orig, pm, params);
        }
        catch (NullPointerException npe)
        {
            return false;
        }
        catch (ClassCastException cce)
        {
            return false;
        }
    }
}
