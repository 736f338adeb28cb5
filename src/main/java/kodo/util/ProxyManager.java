package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Copies second-class values and makes the proxies that track changes to
 * them on behalf of their owning instance.
 */
public interface ProxyManager
{
    /**
     * A copy of the given array.
     */
    public Object copyArray (Object orig);

    /**
     * A copy of the given collection, or null if it cannot be copied.
     */
    public Collection copyCollection (Collection orig);

    /**
     * A copy of the given map, or null if it cannot be copied.
     */
    public Map copyMap (Map orig);

    /**
     * A copy of the given date, so that later changes to either one leave the other unchanged.
     */
    public Date copyDate (Date orig);

    /**
     * A copy of a value of another mutable type, or null if none.
     */
    public Object copyCustom (Object orig);

    /**
     * A proxy for a value of another type, or null if none.
     */
    public Proxy newCustomProxy (Object orig);

    /**
     * A new empty collection proxy for a field of the given type.
     */
    public Collection newCollectionProxy (Class type, Class elementType,
        Comparator comp, boolean trackChanges);

    /**
     * A new empty map proxy for a field of the given type.
     */
    public Map newMapProxy (Class type, Class keyType, Class valueType,
        Comparator comp, boolean trackChanges);

    /**
     * A new date proxy for a field of the given type.
     */
    public Date newDateProxy (Class type);
}
