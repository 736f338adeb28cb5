/*
 * Implements the endsWith filter function, which requires both a target and an argument and yields
 * a boolean expression. Evaluation compares their string forms.
 */
package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * Filter function: whether the target string ends with the argument.
 */
public class EndsWith
    implements FilterListener
{
    /**
     * The tag ("endsWith").
     */
    public static final String TAG = "endsWith";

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
        // A null target or argument yields FALSE instead of throwing, so the candidate simply
        // fails the test.
        if (target == null || arg == null)
            return Boolean.FALSE;
        // Any object is compared through toString, so a target 12345 with argument 45 gives TRUE.
        return (target.toString ().endsWith (arg.toString ()))
            ? Boolean.TRUE : Boolean.FALSE;
    }
}
