/*
 * Evaluates to the candidate under test itself, ignoring the original, manager and parameters; it
 * is never a variable and ignores casts.
 */
package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * The candidate itself (<code>this</code>).
 */
class ThisValue
    extends InMemoryValue
{
    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        return candidate;
    }

    public boolean isVariable ()
    {
        return false;
    }

    public void castTo (Class type)
    {
    }
}
