package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * Value function: the target string in lower case; null stays null.
 */
public class ToLowerCase
    implements FilterListener
{
    /**
     * The tag ("toLowerCase").
     */
    public static final String TAG = "toLowerCase";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArgument ()
    {
        return false;
    }

    public boolean expectsTarget ()
    {
        return true;
    }

    /**
     * Unlike the boolean filter functions, this answers false, because it yields a string.
     */
    public boolean isExpression ()
    {
        return false;
    }

    public Object evaluate (Object target, Object arg, Object candidate,
        KodoPersistenceManager pm)
    {
        // The case is converted using the default locale.
        return (target == null) ? null : target.toString ().toLowerCase ();
    }
}
