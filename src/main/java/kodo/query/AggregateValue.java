/*
 * Gives the result of an aggregate function over the whole candidate set rather than one
 * candidate. setCandidates must be called before evaluate, or evaluate throws a UserException.
 * evaluate builds the argument values from the candidate collection and passes them, with the
 * candidates, to the listener.
 */
package kodo.query;

import java.util.Collection;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * The result of an aggregate listener over the argument values of all the
 * matching candidates, which the factory sets before evaluation.
 */
class AggregateValue
    extends InMemoryValue
{
    private static final Localizer _loc = Localizer.forPackage
        (AggregateValue.class);

    private final AggregateListener _listener;
    private final InMemoryValue _arg;
    /**
     * Stays null until the factory supplies the matching candidates.
     */
    private Collection _candidates = null;

    public AggregateValue (AggregateListener listener, InMemoryValue arg)
    {
        _listener = listener;
        _arg = arg;
    }

    public void setCandidates (Collection candidates)
    {
        _candidates = candidates;
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // Unset candidates mean the aggregate is being evaluated per candidate, as inside a
        // filter. The error message names the function's tag.
        if (_candidates == null)
            throw new UserException (_loc.get ("agg-in-filter",
                _listener.getTag ()));
        // With no argument expression, the candidates themselves serve as the argument values.
        Collection args = (_arg == null) ? _candidates : _arg.evaluate
            (_candidates, null, pm, params);
        return _listener.evaluate (args, _candidates, pm);
    }

    public boolean isVariable ()
    {
        return false;
    }

    public void castTo (Class type)
    {
    }
}
