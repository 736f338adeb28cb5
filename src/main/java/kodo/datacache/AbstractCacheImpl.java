/*
 * Base data cache that keeps PCData records in a Map keyed by object id, with the map supplied by
 * a subclass through newMap and the update policy through addExistingUpdates. Setup must run
 * setConfiguration, which fetches the log and builds the expiration event manager, and then
 * endConfiguration, which creates the map; cache operations rely on fields set in those steps. get
 * counts hits and misses into plain int counters and into the SimpleStatistic objects returned by
 * getStatistics, and close logs a summary of them.
 */
package kodo.datacache;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.manage.SimpleStatistic;
import com.belridex.manage.Watchable;
import com.belridex.manage.WatchableListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.runtime.PCData;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Skeleton implementation of {@link DataCache}. Override
 * {@link #newMap} to use the appropriate cache implementation.
 *
 * @nojavadoc
 */
public abstract class AbstractCacheImpl
    implements DataCache, Configurable, Watchable
{
    private static final Localizer s_loc = Localizer.forPackage(AbstractCacheImpl.class);

    protected Map cache;
    protected JDOConfiguration conf;
    protected Log log;

    /**
     * When false, get still returns results but leaves the hit and miss counters and statistics
     * untouched.
     */
    private boolean _recordCacheStatistics = true;
    private int _hits = 0;
    private int _misses = 0;
    private String _name;
    private ExpirationEventManager _eventManager;
    private SimpleStatistic _numHits = new SimpleStatistic
        ("cache.hits", "Cache Hits", "Count", this);
    private SimpleStatistic _numMisses = new SimpleStatistic
        ("cache.misses", "Cache Misses", "Count", this);

    public Map getMap()
    {
        return cache;
    }

    /**
     * Create the new map instance to use for this cache.
     */
    protected abstract Map newMap();

    /**
     * Builds and fires an ExpirationEvent only when listeners are registered; relies on the event
     * manager created in setConfiguration.
     */
    protected void keyExpired(Object key)
    {
        if (_eventManager.hasListeners())
            _eventManager.fireEvent(new ExpirationEvent(this, key));
    }

    /**
     * Return whether to update items for which an old value in the cache
     * already exists.
     */
    protected abstract boolean addExistingUpdates();

    /**
     * Deletes are applied first and the puts come afterwards, so an id that appears in both
     * deletes and additions ends up cached; among the puts, later collections overwrite earlier
     * ones for the same id.
     */
    public void batchUpdate(Collection additions, Collection newUpdates,
        Collection existingUpdates, Collection deletes)
    {

        // removes
        Iterator iter = deletes.iterator();
        while (iter.hasNext())
            cache.remove(iter.next());

        // additions
        PCData data;
        iter = additions.iterator();
        while (iter.hasNext()) {
            data = (PCData) iter.next();
            cache.put(data.getObjectId(), data);
        }

        // newUpdates
        iter = newUpdates.iterator();
        while (iter.hasNext()) {
            data = (PCData) iter.next();
            cache.put(data.getObjectId(), data);
        }

        // existingUpdates. if the name cache entry already exists, override
        // it
        if (addExistingUpdates()) {
            // These entries are written only when the subclass policy allows; otherwise the cache
            // keeps whatever it held for those ids.
            iter = existingUpdates.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                cache.put(data.getObjectId(), data);
            }
        }

        // trace message
        if (log.isTraceEnabled()) {
            // The id lists are built only for tracing, so these extra passes cost nothing when
            // trace is off; deletes already hold keys and are logged as given.
            Collection addIds = new LinkedList();
            Collection newUpdateIds = new LinkedList();
            Collection existingUpdateIds = new LinkedList();
            iter = additions.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                addIds.add(data.getObjectId());
            }
            iter = newUpdates.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                newUpdateIds.add(data.getObjectId());
            }
            iter = existingUpdates.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                existingUpdateIds.add(data.getObjectId());
            }
            Object[] args = new Object[]{addIds, newUpdateIds,
                existingUpdateIds, deletes};
            log.trace(s_loc.get("cache-batch-update", args));
        }
    }

    public PCData get(Object key)
    {
        PCData o = (PCData)cache.get(key);
        if (log.isTraceEnabled())
            if (o == null)
                log.trace(s_loc.get("cache-miss", key));
            else
                log.trace(s_loc.get("cache-hit", key));

        // A null result counts as a miss; each counter change is copied into its SimpleStatistic
        // so watchers see the same number.
        if (_recordCacheStatistics) {
            if (o == null) {
                _misses++;
                _numMisses.setValue(_misses);
            } else {
                _hits++;
                _numHits.setValue(_hits);
            }
        }

        return o;
    }

    public PCData put(PCData data)
    {
        // Unlike the existingUpdates step in batchUpdate, this put ignores addExistingUpdates and
        // always replaces; it returns the previous value, or null.
        PCData o = (PCData)cache.put(data.getObjectId(), data);
        if (log.isTraceEnabled())
            log.trace(s_loc.get("cache-put", data.getObjectId()));
        return o;
    }

    public void updateValue(PCData data)
    {
        // Writes only under the subclass policy; otherwise the call does nothing, even when the id
        // is absent.
        if (this.addExistingUpdates())
            cache.put(data.getObjectId(), data);
    }

    // implement extension interface
    public PCData remove(Object key)
    {
        PCData o = (PCData) cache.remove(key);
        if (log.isTraceEnabled()) {
            if (o == null)
                log.trace(s_loc.get("cache-remove-miss", key));
            else
                log.trace(s_loc.get("cache-remove-hit", key));
        }
        return o;
    }

    public void removeAll(Collection keys)
    {
        // Goes through remove so that each key gets its own trace line.
        for (Iterator i = keys.iterator(); i.hasNext();)
            remove(i.next());
    }

    public void clear()
    {
        cache.clear();
        if (log.isTraceEnabled())
            log.trace(s_loc.get("cache-clear"));
    }

    public void close()
    {
        // Drops the map before the summary is logged; the counters are separate fields, so the
        // summary still reports them.
        cache = null;
        if (_recordCacheStatistics && log.isInfoEnabled())
            log.info(getCacheStatisticsString());
    }

    public boolean containsKey(Object key)
    {
        return cache.containsKey(key);
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void registerListener(ExpirationListener listen)
    {
        _eventManager.registerListener(listen);
    }

    public boolean removeListener(ExpirationListener listen)
    {
        return _eventManager.removeListener(listen);
    }

    public int getHitCount()
    {
        return _hits;
    }

    public int getMissCount()
    {
        return _misses;
    }

    public void setRecordCacheStatistics(boolean record)
    {
        // Turning recording off resets both counts, so re-enabling it starts again from 0 hits and
        // 0 misses.
        if (!record) {
            _hits = 0;
            _misses = 0;
        }
        _recordCacheStatistics = record;
    }

    public boolean getRecordCacheStatistics()
    {
        return _recordCacheStatistics;
    }

    public String getCacheStatisticsString()
    {
        // Hit ratio is hits over total lookups, so 3 hits and 1 miss give 0.75; with no lookups
        // the ratio is 0 rather than a division by zero.
        double ratio = (_hits + _misses > 0) ?
            ((double) _hits / (double) (_hits + _misses)) : 0;

        Object[] args = new Object[]{toString(), _hits + "", _misses + "",
            ratio + ""};

        return s_loc.get("cache-stats", args);
    }

    public String toString()
    {
        return "[" + super.toString() + ":" + _name + "]";
    }

    public void setConfiguration(Configuration config)
    {
        JDOConfiguration conf = (JDOConfiguration) config;

        this.conf = conf;
        log = conf.getLog("kodo.DataCache");
        // Logging and listener registration depend on the log and event manager created here.
        _eventManager = new ExpirationEventManager(conf);
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
        // The map is created only here, after the configuration has been set.
        cache = newMap();
    }

    public Collection getStatistics()
    {
        ArrayList stats = new ArrayList(2);
        stats.add(_numHits);
        stats.add(_numMisses);
        return stats;
    }

    /**
     * No-op.
     */
    public boolean addListener(WatchableListener listener)
    {
        // These Watchable listener methods report success without storing anything.
        return true;
    }

    /**
     * No-op.
     */
    public boolean removeListener(WatchableListener listener)
    {
        return true;
    }

    /**
     * No-op.
     */
    public void clearListeners()
    {
    }
}
