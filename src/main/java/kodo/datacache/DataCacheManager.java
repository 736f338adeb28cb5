package kodo.datacache;

import com.belridex.manage.Watchable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.conf.JDOCapabilities;
import kodo.conf.JDOConfiguration;
import kodo.event.RemoteCommitEvent;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitListener;
import kodo.meta.ClassMetaData;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Makes and holds the named data caches of a configuration and its query
 * cache, registers the caches with the configuration's Manager, and evicts
 * what other factories commit.
 */
public class DataCacheManager
    implements RemoteCommitListener
{
    /**
     * The name of the cache used by classes that name none.
     */
    public static final String DEFAULT_NAME = "default";

    private static final Localizer _loc = Localizer.forPackage
        (DataCacheManager.class);

    /**
     * Caches keyed by name; the values are TimedDataCache wrappers, and an empty map means caching
     * is off.
     */
    private final JDOConfiguration _conf;
    private final Map _caches = new HashMap ();
    private QueryCache _queryCache = null;

    /**
     * Makes the default cache; caching is off when the configuration
     * names no data cache.
     */
    public DataCacheManager (JDOConfiguration conf)
    {
        _conf = conf;
        DataCache cache = conf.newDataCacheInstance ();
        // With no data cache there is no license check, no query cache and no remote listener.
        if (cache == null)
            return;

        conf.getLicense ().assertCapabilities (JDOCapabilities.DATACACHE);
        // The query cache is made before the default cache is added, so that cache gets its
        // expiration listener.
        _queryCache = conf.newQueryCacheInstance ();
        add (DEFAULT_NAME, cache);

        RemoteCommitEventManager remote = conf.getRemoteCommitEventManager ();
        if (remote.areRemoteEventsEnabled ())
            remote.registerListener (this);
    }

    public boolean isCachingEnabled ()
    {
        return !_caches.isEmpty ();
    }

    /**
     * Return the cache of the given name (null for the default one), or
     * null when caching is off.
     *
     * @param create make the cache when it does not exist yet
     * @param mustExist throw when the cache neither exists nor is made
     */
    public synchronized DataCache getDataCache (String name, boolean create,
        boolean mustExist)
    {
        if (name == null)
            name = DEFAULT_NAME;
        DataCache cache = (DataCache) _caches.get (name);
        // New names get caches only while caching is on; otherwise the result is null, or an
        // exception when mustExist is set.
        if (cache == null && create && isCachingEnabled ())
            cache = add (name, _conf.newDataCacheInstance ());
        if (cache == null && mustExist)
            throw new UserException (_loc.get ("cache-not-found", name));
        return cache;
    }

    /**
     * Return the query cache, or null when caching is off.
     */
    public QueryCache getQueryCache ()
    {
        return _queryCache;
    }

    /**
     * Name and keep the cache, wrapped for timeouts, and make it known to
     * the query cache and the Manager.
     */
    private DataCache add (String name, DataCache cache)
    {
        cache.setName (name);
        // The listener and the Manager see the inner cache, while the map holds its timed wrapper.
        if (_queryCache != null)
            cache.registerListener (_queryCache.getExpirationListener ());
        if (cache instanceof Watchable)
            _conf.getManagerInstance ().registerWatchable ("DataCache." + name,
                (Watchable) cache);
        cache = new TimedDataCache (_conf, cache);
        _caches.put (name, cache);
        return cache;
    }

    /**
     * Evict the objects another factory changed, and tell the query cache
     * of their classes.
     */
    public synchronized void afterCommit (RemoteCommitEvent event)
    {
        for (Iterator itr = _caches.values ().iterator (); itr.hasNext ();)
        {
            DataCache cache = (DataCache) itr.next ();
            // Updated objects are evicted, not refreshed; their next read goes to the store.
            cache.removeAll (event.getUpdatedObjectIds ());
            cache.removeAll (event.getDeletedObjectIds ());
        }
        if (_queryCache == null || event.getChangedClassNames ().isEmpty ())
            return;

        Collection classes = new ArrayList ();
        // Only changed class names with metadata in this repository become classes for the query
        // cache.
        ClassMetaData[] metas = _conf.getMetaDataRepository ().getMetaDatas ();
        for (int i = 0; i < metas.length; i++)
            if (event.getChangedClassNames ().contains
                (metas[i].getDescribedType ().getName ()))
                classes.add (metas[i].getDescribedType ());
        if (!classes.isEmpty ())
            _queryCache.notifyChangedClasses (classes);
    }

    /**
     * Close every cache and the query cache.
     */
    public synchronized void close ()
    {
        for (Iterator itr = _caches.values ().iterator (); itr.hasNext ();)
            ((DataCache) itr.next ()).close ();
        // After close, isCachingEnabled is false and getDataCache makes no new caches.
        _caches.clear ();
        if (_queryCache != null)
            _queryCache.close ();
        _queryCache = null;
    }
}
