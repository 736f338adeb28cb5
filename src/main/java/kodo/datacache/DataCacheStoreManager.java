/*
 * Caches object data between the persistence runtime and the store it wraps. Reads try the data
 * cache of the instance's class first and fall through to the store on a miss. Fields loaded from
 * the store are written back into the cache. flush records every state manager it is given, and
 * commit turns those into one batchUpdate per cache and then notifies the query cache of the
 * changed classes. Each begin and each rollback discards the record, so only flushes since the
 * last begin reach the caches.
 */
package kodo.datacache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kodo.meta.ClassMetaData;
import kodo.runtime.DelegatingStoreManager;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PCData;
import kodo.runtime.PCDataImpl;
import kodo.runtime.StoreManager;
import kodo.util.ImplHelper;

/**
 * A store manager that serves reads from the data caches of the classes,
 * caches what it loads from the store, and puts the changes of each commit
 * into the caches and tells the query cache of the changed classes.
 */
public class DataCacheStoreManager
    extends DelegatingStoreManager
{
    /**
     * Used only in commit, to reach the query cache. setPersistenceManager must therefore have run
     * before any commit that flushed instances.
     */
    private KodoPersistenceManager _pm = null;

    /**
     * The state managers flushed in the current transaction.
     */
    private Set _flushed = null;

    public DataCacheStoreManager (StoreManager store)
    {
        super (store);
    }

    public void setPersistenceManager (KodoPersistenceManager pm)
    {
        _pm = pm;
        super.setPersistenceManager (pm);
    }

    /**
     * Clearing the flush record at each begin keeps an earlier unfinished transaction from leaking
     * into this one's cache updates.
     */
    public void beginOptimistic ()
    {
        _flushed = null;
        super.beginOptimistic ();
    }

    public void begin (boolean broadcast)
    {
        _flushed = null;
        super.begin (broadcast);
    }

    public void rollback ()
    {
        _flushed = null;
        super.rollback ();
    }

    /**
     * The LinkedHashSet keeps flush order and holds a state manager once even if it is flushed
     * several times in one transaction.
     */
    public Collection flush (Collection sms)
    {
        if (_flushed == null)
            _flushed = new LinkedHashSet ();
        _flushed.addAll (sms);
        return super.flush (sms);
    }

    /**
     * Commit the store, then bring the caches up to date with the
     * flushed instances, which still hold their transaction states.
     */
    public void commit ()
    {
        // The record is taken and cleared before the store commits, so a failing commit still
        // leaves no stale record behind.
        Collection flushed = _flushed;
        _flushed = null;
        super.commit ();
        if (flushed == null || flushed.isEmpty ())
            return;

        // Each cache maps to three lists: [0] new instances' data, [1] updated instances' data,
        // and [2] oids to drop.
        Map changes = new HashMap ();
        // Classes are gathered even when their metadata has no cache, so the query cache still
        // hears of them.
        Set classes = new HashSet ();
        for (Iterator itr = flushed.iterator (); itr.hasNext ();)
        {
            KodoStateManager sm = (KodoStateManager) itr.next ();
            ClassMetaData meta = sm.getMetaData ();
            classes.add (meta.getDescribedType ());
            DataCache cache = meta.getDataCache ();
            if (cache == null)
                continue;

            Collection[] lists = (Collection[]) changes.get (cache);
            if (lists == null)
            {
                lists = new Collection[] { new ArrayList (), new ArrayList (),
                    new ArrayList () };
                changes.put (cache, lists);
            }
            // an update also drops the old data, so a cache that does
            // not take existing updates is left without stale data
            Object oid = sm.getObjectId (false, false);
            // Deleted is tested before new. An instance made persistent and then deleted in the
            // same transaction therefore lands only in the drop list.
            if (sm.isDeleted ())
                lists[2].add (oid);
            else if (sm.isNew ())
                lists[0].add (newData (sm));
            else
            {
                lists[1].add (newData (sm));
                lists[2].add (oid);
            }
        }

        // newUpdates is always empty. DataCache applies deletes before puts, so each updated oid
        // is dropped and then re-added with its new data.
        for (Iterator itr = changes.entrySet ().iterator (); itr.hasNext ();)
        {
            Map.Entry e = (Map.Entry) itr.next ();
            Collection[] lists = (Collection[]) e.getValue ();
            ((DataCache) e.getKey ()).batchUpdate (lists[0],
                Collections.EMPTY_LIST, lists[1], lists[2]);
        }
        QueryCache qc = _pm.getConfiguration ().getDataCacheManager ().
            getQueryCache ();
        // The query cache is null when caching is off.
        if (qc != null)
            qc.notifyChangedClasses (classes);
    }

    /**
     * A cache hit answers without touching the store. A miss, or a class with no cache, asks the
     * store.
     */
    public boolean exists (KodoStateManager sm, Object edata)
    {
        DataCache cache = sm.getMetaData ().getDataCache ();
        if (cache != null && cache.containsKey (sm.getObjectId (false, false)))
            return true;
        return super.exists (sm, edata);
    }

    /**
     * On a miss the store initializes the instance, and cacheLoaded may then cache it. On a hit an
     * instance of the cached type is made, and its unloaded fields are filled from the cached
     * data.
     */
    public boolean initialize (KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object edata)
    {
        DataCache cache = sm.getMetaData ().getDataCache ();
        Object oid = sm.getObjectId (false, false);
        PCData data = (cache == null) ? null : cache.get (oid);
        if (data == null)
        {
            if (!super.initialize (sm, state, fetch, edata))
                return false;
            cacheLoaded (cache, sm, null, null);
            return true;
        }

        sm.initialize (ImplHelper.getJDOHelper ().newInstance (data.getType (),
            sm, oid), state);
        return loadFromCache (cache, sm, data, sm.getUnloadedFields (fetch),
            fetch, edata);
    }

    /**
     * A miss loads from the store and then caches the result through cacheLoaded, which does
     * nothing when the cache is null.
     */
    public boolean load (KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object edata)
    {
        DataCache cache = sm.getMetaData ().getDataCache ();
        PCData data = (cache == null) ? null
            : cache.get (sm.getObjectId (false, false));
        if (data != null)
            return loadFromCache (cache, sm, data, fields, fetch, edata);
        if (!super.load (sm, fields, fetch, edata))
            return false;
        cacheLoaded (cache, sm, null, null);
        return true;
    }

    /**
     * Instances found in a cache are served one by one, and only the rest go to the store in one
     * batch.
     */
    public Collection loadAll (Collection sms, JDOState state, int load,
        FetchConfiguration fetch, Object edata)
    {
        Collection rest = new ArrayList ();
        for (Iterator itr = sms.iterator (); itr.hasNext ();)
        {
            KodoStateManager sm = (KodoStateManager) itr.next ();
            DataCache cache = sm.getMetaData ().getDataCache ();
            Object oid = sm.getObjectId (false, false);
            boolean done;
            // A cached entry with no instance yet is initialized. A hollow entry, or any entry
            // when loading is requested, gets its unloaded fields. Otherwise it is already done.
            if (cache == null || !cache.containsKey (oid))
                done = false;
            else if (sm.getPersistenceCapable () == null)
                done = initialize (sm, state, fetch, edata);
            else if (load != FORCE_LOAD_NONE
                || sm.getJDOState () == JDOState.HOLLOW)
                done = load (sm, sm.getUnloadedFields (fetch), fetch, edata);
            else
                done = true;
            if (!done)
                rest.add (sm);
        }
        // Every instance came from the caches, so nothing failed.
        if (rest.isEmpty ())
            return Collections.EMPTY_LIST;

        // The store returns the oids it could not load, and those are skipped when caching below.
        Collection failed = super.loadAll (rest, state, load, fetch, edata);
        for (Iterator itr = rest.iterator (); itr.hasNext ();)
        {
            KodoStateManager sm = (KodoStateManager) itr.next ();
            if (sm.getPersistenceCapable () != null
                && !failed.contains (sm.getObjectId (false, false)))
                cacheLoaded (sm.getMetaData ().getDataCache (), sm, null,
                    null);
        }
        return failed;
    }

    /**
     * Load the fields from the cached data, and those it lacks from the
     * store, which are then added to the cached data.
     */
    private boolean loadFromCache (DataCache cache, KodoStateManager sm,
        PCData data, Collection fields, FetchConfiguration fetch, Object edata)
    {
        // data.load returns the requested fields the cached data lacks. If none are missing, no
        // store call is made.
        Collection unloaded = data.load (sm, fields, fetch, edata);
        if (unloaded.isEmpty ())
            return true;
        // When the store fails, the cached entry is dropped so that later reads go to the store.
        if (!super.load (sm, unloaded, fetch, edata))
        {
            cache.remove (sm.getObjectId (false, false));
            return false;
        }
        cacheLoaded (cache, sm, data, unloaded);
        return true;
    }

    /**
     * Cache what was just loaded from the store: into the cached data when
     * given, else as new data when the instance has no changes of this
     * transaction.
     */
    private void cacheLoaded (DataCache cache, KodoStateManager sm,
        PCData data, Collection fields)
    {
        if (cache == null)
            return;
        // Newly loaded fields are added to the existing cached data in place, with no new put.
        if (data != null)
            data.store (sm, fields);
        else if (!sm.isDirty () && !sm.isNew () && !sm.isDeleted ()
            && !sm.isFlushed ())
            cache.put (newData (sm));
    }

    /**
     * The data of the loaded fields of the instance, timed when its class
     * has a cache timeout (in milliseconds).
     */
    private PCData newData (KodoStateManager sm)
    {
        ClassMetaData meta = sm.getMetaData ();
        PCData data = new PCDataImpl (sm.getObjectId (false, false), meta);
        data.store (sm);
        int timeout = meta.getDataCacheTimeout ();
        // A negative timeout means no expiry. For example, a timeout of 5000 gives data that
        // expires 5000 ms after now.
        if (timeout < 0)
            return data;
        return new TimedPCData (data, System.currentTimeMillis () + timeout);
    }
}
