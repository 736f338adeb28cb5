package kodo.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A conjunction. Nested conjunctions are flattened and variable bindings
 * are moved ahead of the other terms, so that each binding tries the
 * elements of its container in turn until the terms after it hold.
 */
class AndExpression
    extends InMemoryExpression
{
    private final InMemoryExpression[] _exps;

    public AndExpression (InMemoryExpression exp1, InMemoryExpression exp2)
    {
        List binds = new ArrayList ();
        List others = new ArrayList ();
        add (exp1, binds, others);
        add (exp2, binds, others);
        // Bindings go first so that each variable has a value before any other term reads it.
        // Within each group the order of the terms is kept.
        binds.addAll (others);
        _exps = (InMemoryExpression[]) binds.toArray
            (new InMemoryExpression[binds.size ()]);
    }

    private static void add (InMemoryExpression exp, List binds, List others)
    {
        // Nested conjunctions are flattened so their bindings join this list. A binding inside an
        // inner term still comes before every plain term here.
        if (exp instanceof AndExpression)
        {
            InMemoryExpression[] exps = ((AndExpression) exp)._exps;
            for (int i = 0; i < exps.length; i++)
                add (exps[i], binds, others);
        }
        else if (exp instanceof BindVariableExpression)
            binds.add (exp);
        else
            others.add (exp);
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        return evaluate (0, candidate, orig, pm, params);
    }

    /**
     * Whether the terms from <code>idx</code> on hold for some binding of
     * their variables.
     */
    private boolean evaluate (int idx, Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // Every term has held for the current bindings.
        if (idx == _exps.length)
            return true;
        // A plain term short-circuits: the terms after it are tried only when it holds.
        if (!(_exps[idx] instanceof BindVariableExpression))
            return _exps[idx].test (candidate, orig, pm, params)
                && evaluate (idx + 1, candidate, orig, pm, params);

        BindVariableExpression bind = (BindVariableExpression) _exps[idx];
        // This backtracks over the container's elements. On success the variable keeps the value
        // that satisfied the rest. On failure it keeps the last element tried.
        for (Iterator itr = bind.elements (candidate, orig, pm, params).
            iterator (); itr.hasNext ();)
        {
            bind.getVariable ().setValue (itr.next ());
            if (evaluate (idx + 1, candidate, orig, pm, params))
                return true;
        }
        return false;
    }
}
