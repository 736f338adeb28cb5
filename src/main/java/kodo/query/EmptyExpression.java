package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * The expression of an empty filter, true for every candidate.
 */
class EmptyExpression
    extends InMemoryExpression
{
    /**
     * Every candidate passes without being examined.
     */
    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        return true;
    }
}
