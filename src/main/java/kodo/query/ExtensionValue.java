/*
 * Evaluates the optional target and argument for a candidate, then hands both to a filter
 * listener. A missing target or argument is passed as null. ExtensionExpression wraps this value
 * to use a TRUE result as a condition.
 */
package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * The result of a filter listener applied to an optional target and
 * argument.
 */
class ExtensionValue
    extends InMemoryValue
{
    private final FilterListener _listener;
    private final InMemoryValue _target;
    private final InMemoryValue _arg;

    public ExtensionValue (FilterListener listener, InMemoryValue target,
        InMemoryValue arg)
    {
        _listener = listener;
        _target = target;
        _arg = arg;
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Object target = (_target == null) ? null : _target.evaluate
            (candidate, orig, pm, params);
        Object arg = (_arg == null) ? null : _arg.evaluate (candidate, orig,
            pm, params);
        // The listener receives orig, not candidate, as its candidate object.
        return _listener.evaluate (target, arg, orig, pm);
    }

    public boolean isVariable ()
    {
        return false;
    }

    /**
     * Casting has no effect; the listener's result is returned as is.
     */
    public void castTo (Class type)
    {
    }
}
