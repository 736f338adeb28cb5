/*
 * Passes every DataCache call straight to a wrapped cache and adds no behaviour of its own. A
 * subclass can override just the calls it needs to change and let the rest through. getDelegate
 * exposes the wrapped cache for callers that need it directly.
 */
package kodo.datacache;

import java.util.Collection;

import kodo.runtime.PCData;

/**
 * A data cache that hands every call to another.
 */
public class DelegatingDataCache
    implements DataCache
{
    /**
     * Fixed at construction. Every method, including close, acts on this one object.
     */
    private final DataCache _cache;

    public DelegatingDataCache (DataCache cache)
    {
        _cache = cache;
    }

    /**
     * Gives direct access to the wrapped cache, bypassing anything a subclass adds around these
     * calls.
     */
    public DataCache getDelegate ()
    {
        return _cache;
    }

    public PCData get (Object oid)
    {
        return _cache.get (oid);
    }

    public PCData put (PCData data)
    {
        return _cache.put (data);
    }

    public void updateValue (PCData data)
    {
        _cache.updateValue (data);
    }

    public PCData remove (Object oid)
    {
        return _cache.remove (oid);
    }

    public void removeAll (Collection oids)
    {
        _cache.removeAll (oids);
    }

    public boolean containsKey (Object oid)
    {
        return _cache.containsKey (oid);
    }

    public void clear ()
    {
        _cache.clear ();
    }

    public void close ()
    {
        _cache.close ();
    }

    /**
     * The four collections are passed on unchanged, so the wrapped cache decides the order they
     * are applied in.
     */
    public void batchUpdate (Collection additions, Collection newUpdates,
        Collection existingUpdates, Collection deletes)
    {
        _cache.batchUpdate (additions, newUpdates, existingUpdates, deletes);
    }

    public boolean pin (Object oid)
    {
        return _cache.pin (oid);
    }

    public boolean unpin (Object oid)
    {
        return _cache.unpin (oid);
    }

    public void setName (String name)
    {
        _cache.setName (name);
    }

    public String getName ()
    {
        return _cache.getName ();
    }

    public void registerListener (ExpirationListener listen)
    {
        _cache.registerListener (listen);
    }

    public boolean removeListener (ExpirationListener listen)
    {
        return _cache.removeListener (listen);
    }

    public int getHitCount ()
    {
        return _cache.getHitCount ();
    }

    public int getMissCount ()
    {
        return _cache.getMissCount ();
    }

    public void setRecordCacheStatistics (boolean record)
    {
        _cache.setRecordCacheStatistics (record);
    }

    public boolean getRecordCacheStatistics ()
    {
        return _cache.getRecordCacheStatistics ();
    }

    public String getCacheStatisticsString ()
    {
        return _cache.getCacheStatisticsString ();
    }
}
