package kodo.datacache;

import com.belridex.util.Closeable;

import java.util.Collection;

import kodo.runtime.PCData;

/**
 * A cache of the persistent data of objects, keyed by object id.
 */
public interface DataCache
    extends Closeable
{
    /**
     * Return the cached data for the given oid, or null.
     */
    public PCData get (Object oid);

    /**
     * Cache the given data; return the data it replaced, or null.
     */
    public PCData put (PCData data);

    /**
     * Replace the data of an oid already cached.
     */
    public void updateValue (PCData data);

    /**
     * Drop the given oid; return its data, or null.
     */
    public PCData remove (Object oid);

    /**
     * Drop all the given oids.
     */
    public void removeAll (Collection oids);

    /**
     * Return whether the given oid is cached.
     */
    public boolean containsKey (Object oid);

    /**
     * Drop everything.
     */
    public void clear ();

    /**
     * Free the cache.
     */
    public void close ();

    /**
     * Apply the changes of a commit: deletes first, then the PCData puts.
     */
    public void batchUpdate (Collection additions, Collection newUpdates,
        Collection existingUpdates, Collection deletes);

    /**
     * Keep the given oid in the cache whatever its size rules.
     */
    public boolean pin (Object oid);

    /**
     * Let the given oid be dropped again.
     */
    public boolean unpin (Object oid);

    /**
     * DataCacheManager names each cache before wrapping it; the same name keys its Manager
     * registration.
     */
    public void setName (String name);

    public String getName ();

    /**
     * DataCacheManager registers the query cache's expiration listener here, on the cache before
     * it is wrapped.
     */
    public void registerListener (ExpirationListener listen);

    public boolean removeListener (ExpirationListener listen);

    /**
     * Hits and misses of get, for the statistics string.
     */
    public int getHitCount ();

    public int getMissCount ();

    /**
     * Turns the recording of hit and miss statistics on or off.
     */
    public void setRecordCacheStatistics (boolean record);

    public boolean getRecordCacheStatistics ();

    public String getCacheStatisticsString ();
}
