// Stand-in for serp.util.LRUMap (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.SortedMap;

/**
 * A map ordered by use: getting or putting a key makes it the most
 * recently used. {@link #lastKey} is the least recently used key, the one
 * to evict, and {@link #firstKey} the most recently used. The views iterate
 * from the least to the most recently used. Sub-maps are not supported.
 */
public class LRUMap
    extends LinkedHashMap
    implements SortedMap
{
    public LRUMap ()
    {
        this (16, 0.75f);
    }

    public LRUMap (int size, float load)
    {
        super (size, load, true);
    }

    public Comparator comparator ()
    {
        return null;
    }

    /**
     * The most recently used key.
     */
    public Object firstKey ()
    {
        Iterator itr = keySet ().iterator ();
        Object key = itr.next ();
        while (itr.hasNext ())
            key = itr.next ();
        return key;
    }

    /**
     * The least recently used key.
     */
    public Object lastKey ()
    {
        return keySet ().iterator ().next ();
    }

    public SortedMap subMap (Object from, Object to)
    {
        throw new UnsupportedOperationException ();
    }

    public SortedMap headMap (Object to)
    {
        throw new UnsupportedOperationException ();
    }

    public SortedMap tailMap (Object from)
    {
        throw new UnsupportedOperationException ();
    }
}
