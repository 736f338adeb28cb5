/*
 * Caches query results as lists of object ids keyed by QueryKey, in a CacheMap built by
 * endConfiguration from the size set beforehand. Each stored list is wrapped in a TimedQueryResult
 * and unwrapped on read by checkValid. Class-change notifications go to listeners compared by
 * identity. The instance registers itself as one of them, so a change removes every cached query
 * whose key reports it invalidated. setConfiguration and then endConfiguration must run before any
 * cache access, since the log and the map both start null.
 */
package kodo.datacache;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kodo.util.CacheMap;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Query cache.
 *
 */
public class QueryCacheImpl
    implements QueryCache, Configurable, ClassChangeListener
{
    private static final Localizer s_loc =
        Localizer.forPackage(QueryCacheImpl.class);

    /**
     * Created only in endConfiguration and null until then, so every cache operation needs
     * configuration to have finished.
     */
    private CacheMap _cacheMap;
    private Log      _log;
    /**
     * Decides whether setCacheSize and getCacheSize use the stored initial size or the live map.
     */
    private transient boolean _configured = false;
    /**
     * Used only until endConfiguration: -1 yields an un-sized map, 0 a sized map without soft
     * references.
     */
    private int      _initialCacheSize = 100;
    /**
     * Holds CCLHolder wrappers, so each listener is kept once per object identity, whatever its
     * own equals says.
     */
    private Collection _ccls = new HashSet();
    private QueryKeyExpirationListener _expirationListener;

    public QueryCacheImpl()
    {
        // This self-registration is what lets notifyChangedClasses remove affected queries from
        // this cache.
        registerListener(this);
    }
    
    public CacheMap getCacheMap()
    {
        return _cacheMap;
    }

    public void setCacheSize(int size)
    {
        // After configuration, changes go to the live map; for example, setCacheSize(0) sizes it
        // to 0 and turns off soft references.
        if (_configured) {
            _cacheMap.setCacheSize(size);
            if (size == 0)
                _cacheMap.setKeepSoftReferences(false);
            else
                _cacheMap.setKeepSoftReferences(true);
        }
        else
            _initialCacheSize = size;
    }
    
    public int getCacheSize()
    {
        if (_configured)
            return _cacheMap.getCacheSize();
        else
            return _initialCacheSize;
    }

    /**
     * Return a new CacheMap to represent the inner cache. Called from
     * endConfiguration(). By default, this method returns an un-sized
     * CacheMap if {@link #_initialCacheSize} is set to -1; all other
     * initial size settings result in sized cache maps that keep soft
     * references unless the size is 0.
     */
    protected CacheMap newCacheMap()
    {
        // un-sized cache map
        if (_initialCacheSize == -1)
            return new CacheMap();

        // sized cache map
        CacheMap cm = new CacheMap(_initialCacheSize);
        if (_initialCacheSize == 0)
            cm.setKeepSoftReferences(false);
        else
            cm.setKeepSoftReferences(true);

        // done
        return cm;
    }

    public void notifyChangedClasses(Collection classes)
    {
        // don't let listeners mess with this
        classes = Collections.unmodifiableCollection(classes);

        synchronized (this) {
            // copy to avoid synchronization issues on adds/removes.
            // synchronization should be ok because we synch everybody
            // else on this object.

            Collection c = new HashSet(_ccls);
            Iterator iter = c.iterator();
            while (iter.hasNext()) {
                ClassChangeListener ccl =
                    ((CCLHolder)iter.next()).ccl;
                // A holder registered with a null listener is skipped rather than called.
                if (ccl != null)
                    ccl.classesChanged(classes);
            }
        }
    }
    
    public synchronized void registerListener(ClassChangeListener ccl)
    {
        _ccls.add(new CCLHolder(ccl));
    }
    
    public synchronized void removeListener(ClassChangeListener ccl)
    {
        _ccls.remove(new CCLHolder(ccl));
    }
    
    /**
     * Not synchronized itself; when reached through notifyChangedClasses it runs under this
     * instance's lock.
     */
    public void classesChanged(Collection classes)
    {
        Set removes = new HashSet();

        Iterator iter = _cacheMap.keySet().iterator();
        while (iter.hasNext()) {
            QueryKey qk = (QueryKey)iter.next();
            if (qk.changeInvalidatesQuery(classes))
                removes.add(qk);
        }

        // Removal waits until the key scan ends, so the key set is not changed while it is being
        // iterated.
        Iterator iter2 = removes.iterator();
        while (iter2.hasNext())
            remove((QueryKey)iter2.next());
    }

    public synchronized List get(QueryKey key)
    {
        Object o = _cacheMap.get(key);
        List l = checkValid(o);

        if (_log.isTraceEnabled()) {
            if (l == null) {
                // A null list with a non-null entry means the entry exists but its data is null,
                // which is logged as an evict miss.
                if (o == null)
                    _log.trace(s_loc.get("query-cache-miss", key));
                else
                    _log.trace(s_loc.get("query-cache-miss-evict", key));
            }
            else
                _log.trace(s_loc.get("query-cache-hit", key));
        }
        
        return l;
    }

    public synchronized List put(QueryKey key, List ids)
    {
        // Returns the previous list unwrapped, or null if the key had no entry.
        List l = checkValid(_cacheMap.put(key,
            new TimedQueryResult(key, ids)));
        if (_log.isTraceEnabled())
            _log.trace(s_loc.get("query-cache-put", key));
        return l;
    }
    
    public synchronized List remove(QueryKey key)
    {
        List l = checkValid(_cacheMap.remove(key));
        if (_log.isTraceEnabled()) {
            if (l == null)
                _log.trace(s_loc.get("query-cache-remove-miss", key));
            else
                _log.trace(s_loc.get("query-cache-remove-hit", key));
        }
        return l;
    }
    
    public synchronized void clear()
    {
        _cacheMap.clear();
        if (_log.isTraceEnabled())
            _log.trace(s_loc.get("query-cache-clear"));
    }

    public synchronized boolean pin(QueryKey key)
    {
        return _cacheMap.pin(key);
    }
    
    public synchronized boolean unpin(QueryKey key)
    {
        return _cacheMap.unpin(key);
    }
    
    public synchronized void close()
    {
        clear();
        // This also drops the instance's own registration, so later notifyChangedClasses calls
        // remove nothing from this cache.
        _ccls.clear();
    }

    public QueryKeyExpirationListener getExpirationListener()
    {
        return _expirationListener;
    }

    public void setConfiguration(Configuration conf)
    {
        // Must run before endConfiguration, which passes this log to the new map; get, put, remove
        // and clear trace through it.
        _log = conf.getLog("kodo.DataCache");
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
        _configured = true;
        _cacheMap = newCacheMap();
        _cacheMap.setLog(_log);
        // Created last, so getExpirationListener returns null until endConfiguration has run.
        _expirationListener = new QueryKeyExpirationListener(this);
    }

    /**
     * Helper method to return the data of the given query result,
     * or null if there is none.
     */
    private List checkValid(Object o)
    {
        // Every map value is expected to be a TimedQueryResult, and any other type fails this
        // cast.
        TimedQueryResult r = (TimedQueryResult)o;
        if (r != null)
            return r.getData();
        else
            return null;
    }

    /**
     * Helper class that compares listeners by identity.
     */
    private static class CCLHolder
    {
        private final ClassChangeListener ccl;
        
        private CCLHolder(ClassChangeListener ccl)
        {
            this.ccl = ccl;
        }
        
        public boolean equals(Object ob)
        {
            if (this == ob)
                return true;
            if (ob == null || getClass() != ob.getClass())
                return false;
            CCLHolder other = (CCLHolder)ob;
            // Compares the wrapped listeners by reference, which matches the identityHashCode used
            // in hashCode.
            return ccl == other.ccl;
        }
        
        public int hashCode()
        {
            return System.identityHashCode(ccl);
        }
    }
}
