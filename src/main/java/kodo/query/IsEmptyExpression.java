/*
 * Tests a value for emptiness: collections and maps by isEmpty, null counts as empty, and any
 * other non-null value counts as not empty.
 */
package kodo.query;

import java.util.Collection;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * Whether a collection or map value is empty; null counts as empty.
 */
class IsEmptyExpression
    extends InMemoryExpression
{
    private final InMemoryValue _val;

    public IsEmptyExpression (InMemoryValue val)
    {
        _val = val;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Object val = _val.evaluate (candidate, orig, pm, params);
        if (val instanceof Collection)
            return ((Collection) val).isEmpty ();
        if (val instanceof Map)
            return ((Map) val).isEmpty ();
        return val == null;
    }
}
