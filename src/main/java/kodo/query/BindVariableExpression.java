package kodo.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * Binds a variable to the members of a container (a collection's elements,
 * or a map's keys or values) that are of the variable's type. On its own it
 * holds when there is such a member; {@link AndExpression} tries each one.
 */
class BindVariableExpression
    extends InMemoryExpression
{
    private final VariableValue _var;
    private final InMemoryValue _container;
    private final int _kind;

    public BindVariableExpression (VariableValue var,
        InMemoryValue container, int kind)
    {
        _var = var;
        _container = container;
        _kind = kind;
    }

    public VariableValue getVariable ()
    {
        return _var;
    }

    /**
     * A membership test of the variable's value instead of a binding.
     */
    public InMemoryExpression toContains ()
    {
        // This keeps the same container and kind, and tests the variable's current value.
        return new ContainsExpression (_container, _var, _kind);
    }

    /**
     * The values the variable can take for the given candidate.
     */
    public Collection elements (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Collection members;
        try
        {
            // A NullPointerException while evaluating the container is treated as an empty
            // container. The term then has nothing to bind and fails instead of throwing.
            members = ContainsExpression.members (_container.evaluate
                (candidate, orig, pm, params), _kind);
        }
        catch (NullPointerException npe)
        {
            return new ArrayList (0);
        }

        // Nulls and members that are not of the variable's declared type are skipped.
        List elems = new ArrayList (members.size ());
        Object elem;
        for (Iterator itr = members.iterator (); itr.hasNext ();)
        {
            elem = itr.next ();
            if (elem != null && _var.getType ().isInstance (elem))
                elems.add (elem);
        }
        return elems;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        Collection elems = elements (candidate, orig, pm, params);
        if (elems.isEmpty ())
            return false;
        // On its own, the first matching member is bound. Only AndExpression goes on to try the
        // others.
        _var.setValue (elems.iterator ().next ());
        return true;
    }
}
