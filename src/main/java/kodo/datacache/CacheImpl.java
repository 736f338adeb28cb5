package kodo.datacache;

import java.util.Map;

import kodo.util.CacheMap;

/**
 * The default data cache: a {@link CacheMap} of the most recently used
 * entries, backed by soft references.
 */
public class CacheImpl
    extends AbstractCacheImpl
{
    /**
     * Both sizes are kept here so that newMap can apply them when the map is made later.
     */
    private int _cacheSize = 1000;
    private int _softRefSize = -1;

    /**
     * The number of entries kept hard; the default is 1000.
     */
    public void setCacheSize (int size)
    {
        _cacheSize = size;
        // Once the map exists, a change takes effect on it at once.
        if (cache != null)
            ((CacheMap) cache).setCacheSize (size);
    }

    /**
     * The number of entries kept softly past the cache size; -1, the
     * default, means no limit.
     */
    public void setSoftReferenceSize (int size)
    {
        _softRefSize = size;
        if (cache != null)
            ((CacheMap) cache).setSoftReferenceSize (size);
    }

    protected Map newMap ()
    {
        // The anonymous subclass passes expirations on to keyExpired of this cache.
        CacheMap map = new CacheMap (_cacheSize)
        {
            protected void keyExpired (Object key)
            {
                CacheImpl.this.keyExpired (key);
            }
        };
        map.setSoftReferenceSize (_softRefSize);
        map.setLog (log);
        return map;
    }

    protected boolean addExistingUpdates ()
    {
        return true;
    }

    /**
     * This relies on cache being the CacheMap made by newMap.
     */
    public boolean pin (Object oid)
    {
        return ((CacheMap) cache).pin (oid);
    }

    public boolean unpin (Object oid)
    {
        return ((CacheMap) cache).unpin (oid);
    }
}
