package kodo.datacache;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.Map;

import serp.util.Localizer;

/**
 * A wrapper for Tangosol's distributed NamedCache class.
 * <BR>
 * Note that this cache only supports one namespace per Tangosol cache
 * name. If multiple classes are stored in a single named cache,
 * keys will collide for instances that share the same OID value
 * (such as instances of the same class and different
 * application identity class instances that have
 * identical key field values).
 *
 * @nojavadoc
 */
public class TangosolCache
    extends AbstractCacheImpl {

    private static final Localizer s_loc =
        Localizer.forPackage(TangosolCache.class);

    private boolean _distributed = true;
    private String _cacheName = "kodo";

    private transient boolean _configured = false;
    private boolean _closed = false;

    /**
     * Accessor for the wrapped Tangosol cache.
     */
    public NamedCache getTangosolCache() {
        return (NamedCache) getMap();
    }

    /**
     * Called to create the backing map: the Coherence cache of the name fixed during
     * configuration. Coherence has dropped getDistributedCache/getReplicatedCache; its cache
     * configuration now decides whether that cache is distributed or replicated.
     */
    protected Map newMap() {
        return CacheFactory.getCache(_cacheName);
    }

    /**
     * Tells the superclass to also apply updates for objects already present in the cache.
     */
    protected boolean addExistingUpdates() {
        return true;
    }

    /**
     * Pinning is not supported by this cache; the result only reports whether the id is present.
     */
    public boolean pin(Object oid) {
        return cache.containsKey(oid);
    }

    public boolean unpin(Object oid) {
        return cache.containsKey(oid);
    }

    /**
     * The Tangosol cache is released only once, however often close is called, while the
     * superclass close runs every time.
     */
    public void close() {
        if (! _closed) {
            CacheFactory.releaseCache(getTangosolCache());
            _closed = true;
        }
        super.close();
    }

    /**
     * Set the type of the Tangosol cache as either "distributed"
     * or "replicated".
     */
    public void setTangosolCacheType(String type) {
        // Type and name are fixed once endConfiguration has run, because the backing cache is
        // created from them.
        if (_configured)
            throw new IllegalStateException(s_loc.get("cache-already-configured"));

        if ("distributed".equals(type))
            _distributed = true;
        else if ("replicated".equals(type))
            _distributed = false;
        else
            throw new IllegalArgumentException(s_loc.get("invalid-type", type));
    }

    /**
     * Whether this refers to a distributed or replicated Tangosol cache.
     */
    public final boolean getDistributedCache() {
        return _distributed;
    }

    /**
     * The name of the Tangosol cache that this object decorates.
     * The default is "kodo".
     */
    public void setTangosolCacheName(String name) {
        if (_configured)
            throw new IllegalStateException(s_loc.get("cache-already-configured"));
        _cacheName = name;
    }

    public final String getTangosolCacheName() {
        return _cacheName;
    }

    /**
     * Restores the default type and cache name and releases any Tangosol cache already obtained,
     * so a new configuration starts clean.
     */
    public void startConfiguration() {
        super.startConfiguration();
        _distributed = true;
        _configured = false;
        _cacheName = "kodo";
        if (getTangosolCache() != null)
            CacheFactory.releaseCache(getTangosolCache());
    }

    public void endConfiguration() {
        super.endConfiguration();
        _configured = true;
    }
}
