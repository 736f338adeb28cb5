package kodo.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * Whether a collection holds an element, or a map a key or a value.
 */
class ContainsExpression
    extends InMemoryExpression
{
    public static final int ELEMENTS = 0;
    public static final int KEYS = 1;
    public static final int VALUES = 2;

    private final InMemoryValue _container;
    private final InMemoryValue _val;
    private final int _kind;

    public ContainsExpression (InMemoryValue container, InMemoryValue val,
        int kind)
    {
        _container = container;
        _val = val;
        _kind = kind;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Object val = _val.evaluate (candidate, orig, pm, params);
        Collection coll = members (_container.evaluate (candidate, orig, pm,
            params), _kind);
        for (Iterator itr = coll.iterator (); itr.hasNext ();)
            if (CompareExpression.equal (itr.next (), val))
                return true;
        return false;
    }

    /**
     * The elements of a collection or array, or the keys or values of a
     * map; none for null.
     */
    static Collection members (Object container, int kind)
    {
        // A null container holds nothing, so contains is false.
        if (container == null)
            return Collections.EMPTY_LIST;
        if (container instanceof Map)
            return (kind == KEYS) ? ((Map) container).keySet ()
                : ((Map) container).values ();
        // Object arrays are viewed as lists. A primitive array is not an Object[], so it falls to
        // the Collection cast, which throws ClassCastException.
        if (container instanceof Object[])
            return Arrays.asList ((Object[]) container);
        return (Collection) container;
    }
}
