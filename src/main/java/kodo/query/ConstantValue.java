/*
 * Returns a value fixed at construction for every candidate, ignoring parameters and variables.
 * castTo leaves it unchanged, so no conversion happens here.
 */
package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A literal, or null.
 */
class ConstantValue
    extends InMemoryValue
{
    private final Object _val;

    public ConstantValue (Object val)
    {
        _val = val;
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        return _val;
    }

    public boolean isVariable ()
    {
        return false;
    }

    public void castTo (Class type)
    {
    }
}
