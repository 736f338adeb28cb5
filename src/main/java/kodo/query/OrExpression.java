/*
 * True when either wrapped expression's test passes; because || short-circuits, the second is
 * tested only when the first fails.
 */
package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A disjunction.
 */
class OrExpression
    extends InMemoryExpression
{
    private final InMemoryExpression _exp1;
    private final InMemoryExpression _exp2;

    public OrExpression (InMemoryExpression exp1, InMemoryExpression exp2)
    {
        _exp1 = exp1;
        _exp2 = exp2;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        return _exp1.test (candidate, orig, pm, params)
            || _exp2.test (candidate, orig, pm, params);
    }
}
