package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A filter with one more ordering value; the orderings of the wrapped
 * expression come first. Null values sort before all others.
 */
class OrderByExpression
    extends InMemoryExpression
{
    private final InMemoryExpression _exp;
    private final InMemoryValue _val;
    private final boolean _asc;

    public OrderByExpression (InMemoryExpression exp, InMemoryValue val,
        boolean asc)
    {
        _exp = exp;
        _val = val;
        _asc = asc;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // Filtering ignores the ordering value; only the wrapped filter is evaluated.
        return _exp.evaluate (candidate, orig, pm, params);
    }

    /**
     * Compare two results by the orderings.
     */
    public int order (Object o1, Object o2, KodoPersistenceManager pm,
        Map params)
    {
        // Orderings nest leftmost first: the wrapped ordering decides unless it ties.
        if (_exp instanceof OrderByExpression)
        {
            int cmp = ((OrderByExpression) _exp).order (o1, o2, pm, params);
            if (cmp != 0)
                return cmp;
        }

        Object v1 = value (o1, pm, params);
        Object v2 = value (o2, pm, params);
        int cmp;
        if (v1 == null || v2 == null)
            cmp = (v1 == v2) ? 0 : (v1 == null) ? -1 : 1;
        else
            cmp = CompareExpression.compare (v1, v2);
        return (_asc) ? cmp : -cmp;
    }

    /**
     * The ordering value of a result; null when a null is navigated.
     */
    private Object value (Object obj, KodoPersistenceManager pm, Map params)
    {
        // Only a null navigation becomes a null ordering value; a ClassCastException still escapes
        // the sort.
        try
        {
            return _val.evaluate (obj, obj, pm, params);
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }
}
