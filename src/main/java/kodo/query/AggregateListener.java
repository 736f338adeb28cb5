package kodo.query;

import java.io.Serializable;
import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * An aggregate function in query results, written <code>tag(arg)</code>.
 */
public interface AggregateListener
    extends Serializable
{
    /**
     * The name the function is called by.
     */
    public String getTag ();

    /**
     * Whether the function takes an argument. An AggregateValue built with no argument value hands
     * the candidates themselves to evaluate as the arguments.
     */
    public boolean expectsArgument ();

    /**
     * Evaluate in memory over the argument values of all candidates.
     */
    public Object evaluate (Collection args, Collection candidates,
        KodoPersistenceManager pm);
}
