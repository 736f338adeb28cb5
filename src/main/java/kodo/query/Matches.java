/*
 * JDOQL filter function that tests whether a target's string form matches a regular expression
 * argument, using the Jakarta Regexp engine. It needs both a target and an argument, and a (?i)
 * marker in the pattern is removed and turns on case-independent matching.
 */
package kodo.query;

import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import org.apache.regexp.RE;

import serp.util.Localizer;

/**
 * <p>Implements the regular expression matching JDOQL function.</p>
 */
public class Matches 
    implements FilterListener {

    private static final Localizer _loc = Localizer.forPackage(Matches.class);

    /**
     * The tag ("matches")
     */
    public static final String TAG = "matches";

    public String getTag() {
        return TAG;
    }

    public boolean expectsArgument() {
        return true;
    }

    public boolean expectsTarget() {
        return true;
    }

    public boolean isExpression() {
        return true;
    }

    public Object evaluate(Object target, Object arg, Object candidate,
        KodoPersistenceManager pm) {
            
        // A null target or pattern fails the match instead of throwing.
        if (target == null || arg == null)
            return Boolean.FALSE;

        String str = arg.toString();

        // check for ignore case string
        int idx = str.indexOf("(?i)");
        // -1 marks that no flags were requested, so the one-argument constructor is used.
        int flags = -1;
        if (idx != -1) {
            flags = RE.MATCH_CASEINDEPENDENT;
            // Removes only the first (?i), so ab(?i)c becomes abc matched case-independently.
            if (idx + 4 < str.length())
                str = str.substring(0, idx)
                    + str.substring(idx + 4);
            else
                str = str.substring(0, idx);
        }

        RE re = null;
        try {
            re = (flags == -1) ? new RE(str) : new RE(str, flags);
        } catch (Exception e) {
            // A pattern that fails to compile is reported as a user error carrying the original
            // pattern text.
            throw new UserException(_loc.get("bad-regexp", arg.toString()), e);
        }
        return (re.match(target.toString())) ? Boolean.TRUE : Boolean.FALSE;
    }
}
