package kodo.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A filter listener used as a condition: true when it answers TRUE.
 */
class ExtensionExpression
    extends InMemoryExpression
{
    private final ExtensionValue _val;

    public ExtensionExpression (ExtensionValue val)
    {
        _val = val;
    }

    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // Anything but Boolean.TRUE, a null or non-boolean result included, counts as false.
        return Boolean.TRUE.equals (_val.evaluate (candidate, orig, pm,
            params));
    }
}
