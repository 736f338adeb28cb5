/*
 * Holds a declared variable's type and the value most recently bound through setValue. Evaluation
 * returns that bound value instead of anything taken from the candidate, so a caller must bind
 * before evaluating. Casts are ignored.
 */
package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A declared variable; its value is whatever the evaluation bound last.
 */
class VariableValue
    extends InMemoryValue
{
    private final Class _type;
    private Object _val = null;

    public VariableValue (Class type)
    {
        _type = type;
    }

    public Class getType ()
    {
        return _type;
    }

    public void setValue (Object val)
    {
        _val = val;
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // Answers null until setValue has been called once, whatever the candidate.
        return _val;
    }

    public boolean isVariable ()
    {
        return true;
    }

    public void castTo (Class type)
    {
    }
}
