// Stand-in for serp.util.ReferenceCollection (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/**
 * A collection holding its elements by the references of the given kind
 * ({@link ReferenceMap#HARD}, WEAK or SOFT); collected elements drop out.
 * Equal elements are held once.
 */
public class ReferenceCollection
    extends AbstractCollection
{
    private final Map _map;

    public ReferenceCollection (int refType)
    {
        _map = new ReferenceMap (refType, ReferenceMap.HARD);
    }

    public boolean add (Object obj)
    {
        return _map.put (obj, Boolean.TRUE) == null;
    }

    public boolean remove (Object obj)
    {
        return _map.remove (obj) != null;
    }

    public Iterator iterator ()
    {
        return _map.keySet ().iterator ();
    }

    public int size ()
    {
        return _map.size ();
    }
}
