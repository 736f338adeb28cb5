package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * Filter function: whether the target string matches the argument pattern,
 * where <code>*</code> stands for any run of characters and <code>?</code>
 * for any one character.
 */
public class WildcardMatch
    implements FilterListener
{
    /**
     * The tag ("wildcardMatch").
     */
    public static final String TAG = "wildcardMatch";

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
        // A null target or pattern answers false.
        if (target == null || arg == null)
            return Boolean.FALSE;
        return (matches (target.toString (), arg.toString ()))
            ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Match <code>str</code> against <code>pat</code>; on a mismatch after a
     * <code>*</code>, the star takes one more character and matching resumes.
     */
    private static boolean matches (String str, String pat)
    {
        // The index star marks the last star seen in the pattern. The index mark is the string
        // position that star has consumed up to.
        int s = 0;
        int p = 0;
        int star = -1;
        int mark = 0;
        while (s < str.length ())
        {
            if (p < pat.length () && (pat.charAt (p) == '?'
                || pat.charAt (p) == str.charAt (s)))
            {
                s++;
                p++;
            }
            else if (p < pat.length () && pat.charAt (p) == '*')
            {
                star = p++;
                mark = s;
            }
            else if (star != -1)
            {
                // This backtracks to just after the last star and lets it absorb one more
                // character. For example, "abxc" against "a*c" retries at b, then x, then matches
                // c.
                p = star + 1;
                s = ++mark;
            }
            else
                return false;
        }
        // Trailing stars match the empty run, so "ab" matches "ab*".
        while (p < pat.length () && pat.charAt (p) == '*')
            p++;
        return p == pat.length ();
    }
}
