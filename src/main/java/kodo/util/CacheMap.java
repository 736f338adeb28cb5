package kodo.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

import serp.util.LRUMap;
import serp.util.Localizer;
import serp.util.MultiIterator;
import serp.util.SoftValueMap;

/**
 * A Map that utilizes soft references along with an LRU map
 * to manage its content for cache-like characteristics. When new entries are
 * added, if the size of the cache has been reached, the least-recently
 * accessed entry will be logically moved into the soft reference map. If
 * the size of the soft reference map is reached, the entry is expired
 * instead.
 */
public class CacheMap implements Map {
    /**
     * The class literal is resolved lazily and cached in cacheMapClass.
     */
    private static Localizer s_loc = Localizer.forPackage(CacheMap.cacheMapClass == null ? (CacheMap.cacheMapClass = loadClass("kodo.util.CacheMap")):CacheMap.cacheMapClass);

    /**
     * An entry lives in exactly one of the pinned, LRU or soft maps; size, containsKey and the
     * views sum or chain all three.
     */
    protected final SoftValueMap _softMap;
    protected final LRUMap _lruMap;
    protected final HashMap _pinnedMap;

    protected Log _log;

    private final Set _pinnedKeys;
    private int _cacheSize;
    private int _softRefSize = -1;
    private boolean _keepSoftRefs = true;

    /**
     * With a default size and load factor
     */
    public CacheMap() {
        this(1000, 0.75f);
    }

    /**
     * With a default load factor
     */
    public CacheMap(int size) {
        this(size, 0.75f);
    }

    /**
     * Construct a cache map with the specified parameters.
     */
    public CacheMap(int size, float load) {
        _cacheSize = size;
        _lruMap = new LRUMap(size, load);
        // Entries whose soft reference is collected are reported through keyExpired, the same hook
        // used for size-based expiry.
        _softMap = new SoftValueMap(new HashMap(size, load)) {
            protected void removedReference(Object key) {
                CacheMap.this.keyExpired(key);
            }
        };
        _pinnedMap = new HashMap(size, load);
        _pinnedKeys = new HashSet();
    }

    /**
     * Return the log used by this map.
     */
    public Log getLog() {
        return _log;
    }

    /**
     * Assign a log to this cache.
     */
    public void setLog(Log log) {
        _log = log;
    }

    /**
     * Set the number of items to be kept in the cache. If the cache
     * is currently bigger than this size, it will be flushed.
     */
    public synchronized void setCacheSize(int size) {
        _cacheSize = size;
        flush();
    }

    /**
     * Return the max number of items to keep in the cache.
     */
    public int getCacheSize() {
        return _cacheSize;
    }

    /**
     * Set the soft reference cache size.
     */
    public synchronized void setSoftReferenceSize(int size) {
        _softRefSize = size;
        // A size of -1 means unbounded; otherwise arbitrary entries are evicted and expired until
        // the soft map fits.
        while (_softRefSize != -1 && _softMap.size() > _softRefSize) {
            Object key = _softMap.keySet().iterator().next();

            _softMap.remove(key);
            keyExpired(key);
        }
    }

    /**
     * The soft reference cache size.
     */
    public int getSoftReferenceSize() {
        return _softRefSize;
    }

    /**
     * Specify whether to keep soft references to objects removed from the
     * cache.
     */
    public synchronized void setKeepSoftReferences(boolean val) {
        _keepSoftRefs = val;
        if (!val) {
            for (Iterator keys = _softMap.keySet().iterator();
                 keys.hasNext();)
                keyExpired(keys.next());
            _softMap.clear();
        }
    }

    /**
     * Specify whether to keep soft references to objects removed from the
     * cache.
     */
    public boolean getKeepSoftReferences() {
        return _keepSoftRefs;
    }

    /**
     * The set of pinned keys.
     */
    public Set getPinnedKeys() {
        return Collections.unmodifiableSet(_pinnedKeys);
    }

    /**
     * Pin the key with the given value such that it will not be flushed
     * from the cache. Flush the key from the cache before pinning it to
     * ensure a fresh value. Pinned keys are not subject to cache size
     * restrictions.
     *
     * @return true if the object was already in the cache and was
     * successfully pinned
     */
    public synchronized boolean pin(Object key) {
        boolean pinned = false;
        // A key can be pinned while absent; later puts for it then go straight to the pinned map,
        // and false is returned.
        if (containsKey(key)) {
            if (!_pinnedKeys.contains(key)) {
                Object o = get(key);
                if (o != null) {
                    _pinnedMap.put(key, o);
                    _lruMap.remove(key);
                    _softMap.remove(key);
                    pinned = true;
                }
            } else
                pinned = true;
        }
        _pinnedKeys.add(key);
        return pinned;
    }

    /**
     * Unpin the given key, making it subject to normal cache flushing rules.
     * If the key is in the cache, it will be moved to the front of the
     * LRU list.
     */
    public synchronized boolean unpin(Object key) {
        Object val = _pinnedMap.get(key);
        _pinnedKeys.remove(key);
        // The value is reinserted through put before leaving the pinned map, so it lands at the
        // front of the LRU map; put returns null when the cache size is 0, dropping it.
        if (val != null)
            put(key, val);
        return _pinnedMap.remove(key) != null;
    }

    /**
     * Flushes the cache until its size is equal to or less than the desired
     * size.
     */
    protected synchronized void flush() {
        Object k, v;
        // A cache size of 0 or less disables flushing, so the LRU map is not bounded in that case.
        while (_cacheSize > 0 && _lruMap.size() > _cacheSize) {
            k = _lruMap.lastKey();
            v = _lruMap.remove(k);
            // A null key or value means the LRU state can't be trusted, so every key is expired
            // and both unpinned maps are emptied.
            if (k == null || v == null) {
                if (_log != null && _log.isWarnEnabled())
                    _log.warn(s_loc.get("invalid-key", this, k));
                Iterator iter;
                for (iter = _lruMap.keySet().iterator(); iter.hasNext();) {
                    if ((k = iter.next()) != null)
                        keyExpired(k);
                }
                for (iter = _softMap.keySet().iterator(); iter.hasNext();) {
                    if ((k = iter.next()) != null)
                        keyExpired(k);
                }
                _lruMap.clear();
                _softMap.clear();
                break;
            }

            // Evicted entries move to the soft map unless soft references are off or that map is
            // full, in which case they expire immediately.
            if (!_keepSoftRefs || (_softRefSize != -1 && _softMap.size() >= _softRefSize)) {
                keyExpired(k);
            } else {
                _softMap.put(k, v);
            }
        }
    }

    /**
     * Called when a key has expired.
     */
    protected void keyExpired(Object key) {
    }

    public synchronized Object get(Object key) {
        if (_pinnedKeys.contains(key))
            return _pinnedMap.get(key);

        Object o = _lruMap.get(key);

        if (o == null) {
            o = _softMap.get(key);
            if (o != null) {
                // A soft hit is promoted back into the LRU map, which may push another entry out
                // through flush.
                put(key, o);
            }
        }

        return o;
    }

    public synchronized Object put(Object key, Object value) {
        // With a cache size of 0 nothing is stored, even for pinned keys.
        if (_cacheSize == 0)
            return null;

        if (_pinnedKeys.contains(key))
            return _pinnedMap.put(key, value);

        Object o = _lruMap.put(key, value);
        // Removing from the soft map keeps the key in only one map after it moves into the LRU
        // map.
        _softMap.remove(key);
        flush();
        return o;
    }

    public synchronized void putAll(Map map) {
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized Object remove(Object key) {
        if (_pinnedKeys.contains(key))
            return _pinnedMap.remove(key);
        else {
            Object o;
            if ((o = _lruMap.remove(key)) == null)
                o = _softMap.remove(key);
            return o;
        }
    }

    public synchronized void clear() {
        _pinnedMap.clear();
        _lruMap.clear();
        _softMap.clear();
    }

    public synchronized int size() {
        return _pinnedMap.size() + _lruMap.size() + _softMap.size();
    }

    public synchronized boolean isEmpty() {
        return _pinnedMap.isEmpty() && _lruMap.isEmpty() && _softMap.isEmpty();
    }

    public synchronized boolean containsKey(Object o) {
        return _pinnedMap.containsKey(o) || _lruMap.containsKey(o) || _softMap.containsKey(o);
    }

    public synchronized boolean containsValue(Object o) {
        return _pinnedMap.containsValue(o) || _lruMap.containsValue(o) || _softMap.containsValue(o);
    }

    /**
     * The views are live over the three maps and reflect later changes to the cache.
     */
    public Set keySet() {
        return new KeySet(this);
    }

    public Collection values() {
        return new ValueCollection(this);
    }

    public Set entrySet() {
        return new EntrySet(this);
    }

    private static class ValueCollection
        extends AbstractCollection {
        final CacheMap cache;

        private ValueCollection(CacheMap cache) {
            this.cache = cache;
        }

        public int size() {
            return cache.size();
        }

        public Iterator iterator() {
            return new MultiIterator() {
                protected Iterator newIterator(int index) {
                    if (index == 0)
                        return cache._pinnedMap.values().iterator();
                    else if (index == 1)
                        return cache._lruMap.values().iterator();
                    else if (index == 2)
                        return cache._softMap.values().iterator();
                    else
                        return null;
                }
            };
        }
    }

    private static class KeySet
        extends AbstractSet {
        final CacheMap cache;

        private KeySet(CacheMap cache) {
            this.cache = cache;
        }

        public int size() {
            return cache.size();
        }

        public Iterator iterator() {
            return new MultiIterator() {
                protected Iterator newIterator(int index) {
                    if (index == 0)
                        return cache._pinnedMap.keySet().iterator();
                    else if (index == 1)
                        return cache._lruMap.keySet().iterator();
                    else if (index == 2)
                        return cache._softMap.keySet().iterator();
                    else
                        return null;
                }
            };
        }
    }

    private static class EntrySet
        extends AbstractSet {
        final CacheMap cache;

        private EntrySet(CacheMap cache) {
            this.cache = cache;
        }

        public int size() {
            return cache.size();
        }

        // AbstractSet doesn't support add, so delegate to the map's put
        public boolean add(Object o) {
            Map.Entry entry = (Map.Entry) o;
            cache.put(entry.getKey(), entry.getValue());
            return true;
        }

        public Iterator iterator() {
            return new MultiIterator() {
                protected Iterator newIterator(int index) {
                    if (index == 0)
                        return cache._pinnedMap.entrySet().iterator();
                    else if (index == 1)
                        return cache._lruMap.entrySet().iterator();
                    else if (index == 2)
                        return cache._softMap.entrySet().iterator();
                    else
                        return null;
                }
            };
        }
    }
    static Class cacheMapClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }catch( ClassNotFoundException e ){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
