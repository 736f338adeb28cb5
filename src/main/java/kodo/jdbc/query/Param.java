package kodo.jdbc.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A declared parameter: a constant whose value is bound at execution.
 */
class Param
    extends Constant
{
    private final String _name;

    public Param (String name)
    {
        super (null);
        _name = name;
    }

    public void calculateValue (KodoPersistenceManager pm, Map params,
        JDBCValue other)
    {
        setValue ((params == null) ? null : params.get (_name));
        super.calculateValue (pm, params, other);
    }
}
