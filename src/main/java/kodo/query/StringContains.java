/*
 * Filter function that answers Boolean.TRUE when the argument's string form occurs anywhere in the
 * target's string form, and FALSE when either is null. It requires both a target and an argument
 * and reports itself as an expression.
 */
package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * Filter function: whether the argument occurs within the target string.
 */
public class StringContains
    implements FilterListener
{
    /**
     * The tag ("stringContains").
     */
    public static final String TAG = "stringContains";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArgument ()
    {
        return true;
    }

    public boolean expectsTarget ()
    {
        return true;
    }

    public boolean isExpression ()
    {
        return true;
    }

    public Object evaluate (Object target, Object arg, Object candidate,
        KodoPersistenceManager pm)
    {
        if (target == null || arg == null)
            return Boolean.FALSE;
        return (target.toString ().indexOf (arg.toString ()) != -1)
            ? Boolean.TRUE : Boolean.FALSE;
    }
}
