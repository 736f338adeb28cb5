package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A path that starts from another value (a variable, parameter, cast or
 * <code>this</code>) rather than from the candidate.
 */
class RootedPath
    extends InMemoryPath
{
    /**
     * The value the path starts from; it is evaluated again on every call.
     */
    private final InMemoryValue _root;

    public RootedPath (InMemoryValue root)
    {
        _root = root;
        // The path's fields resolve against the root's type rather than the candidate's.
        setMetaData (root.getMetaData ());
    }

    public Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // The root is evaluated first, and the inherited walk then starts from its result rather
        // than from the candidate.
        return super.evaluate (_root.evaluate (candidate, orig, pm, params),
            orig, pm, params);
    }
}
