package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A declared parameter, whose value is looked up by name in the bound
 * parameters.
 */
class ParameterValue
    extends InMemoryValue
{
    private final String _name;

    public ParameterValue (String name)
    {
        _name = name;
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // With no parameter map every parameter reads as null; a name absent from the map also
        // gives null.
        return (params == null) ? null : params.get (_name);
    }

    public boolean isVariable ()
    {
        return false;
    }

    public void castTo (Class type)
    {
    }
}
