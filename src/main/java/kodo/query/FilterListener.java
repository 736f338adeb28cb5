package kodo.query;

import java.io.Serializable;

import kodo.runtime.KodoPersistenceManager;

/**
 * A custom function in filters, written <code>target.tag(arg)</code>
 * or <code>ext:tag(arg)</code>.
 */
public interface FilterListener
    extends Serializable
{
    /**
     * The name the function is called by.
     */
    public String getTag ();

    /**
     * Whether the function takes an argument in its parentheses.
     */
    public boolean expectsArgument ();

    /**
     * Whether the function is called on a target, as in target.tag(arg), rather than ext:tag(arg).
     */
    public boolean expectsTarget ();

    /**
     * True if the function gives a boolean expression, false for a value.
     */
    public boolean isExpression ();

    /**
     * Evaluate in memory for the given candidate.
     */
    public Object evaluate (Object target, Object arg, Object candidate,
        KodoPersistenceManager pm);
}
