/*
 * Filter function that answers Boolean.TRUE when the target's string form begins with the
 * argument's string form, and FALSE when either is null. It requires both a target and an argument
 * and reports itself as an expression.
 */
package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * Filter function: whether the target string starts with the argument.
 */
public class StartsWith
    implements FilterListener
{
    /**
     * The tag ("startsWith").
     */
    public static final String TAG = "startsWith";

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
        return (target.toString ().startsWith (arg.toString ()))
            ? Boolean.TRUE : Boolean.FALSE;
    }
}
