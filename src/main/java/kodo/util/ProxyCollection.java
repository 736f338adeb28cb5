package kodo.util;

import java.util.Collection;
import java.util.Comparator;

/**
 * Proxied collections must implement this interface.
 */
public interface ProxyCollection
    extends Proxy, Collection {

    /**
     * Construct a new collection instance of the same
     * type as this collection, but with the specified value class and
     * change tracker setting.
     */
    public ProxyCollection newInstance(Class valueClass, Comparator typeComp,
        boolean allowChanges);
}
