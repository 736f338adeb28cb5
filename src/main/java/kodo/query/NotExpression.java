/*
 * Inverts the wrapped expression's evaluate result for the same candidate, original and
 * parameters.
 */
package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A negation.
 */
class NotExpression
    extends InMemoryExpression
{
    private final InMemoryExpression _exp;

    public NotExpression (InMemoryExpression exp)
    {
        _exp = exp;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        return !_exp.evaluate (candidate, orig, pm, params);
    }
}
