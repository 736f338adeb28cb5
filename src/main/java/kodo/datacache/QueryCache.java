package kodo.datacache;

import com.belridex.util.Closeable;

import java.util.Collection;
import java.util.List;

/**
 * A query cache.
 *
 */
public interface QueryCache
    extends Closeable
{
    /**
     * Notify the cache that the given classes have changed.
     */
    public void notifyChangedClasses(Collection classes);
    
    /**
     * Register a listener for class change events.
     */
    public void registerListener(ClassChangeListener ccl);
    
    /**
     * Remove a listener for class change events.
     */
    public void removeListener(ClassChangeListener ccl);
    
    /**
     * Get the cached result of a query.
     *
     * @return a list of ObjectIds, or null if the query result was not cached.
     * Note that an empty list is a valid (cached) query result.
     */
    public List get(QueryKey key);

    /**
     * Update this cache with the given ObjectId result of an executed
     * Query.
     *
     * @param key a key uniquely identifying the Query that was executed
     * @param ids a list of ObjectIds obtained from the Query
     * @return the list previously obtained for this Query, or null.
     */
    public List put(QueryKey key, List ids);

    /**
     * Remove the given Query result from this cache so that the given
     * Query will be executed the next time.
     *
     * @param key a key uniquely identifying the Query that was executed
     * @return the list previously obtained for this Query, or null.
     */
    public List remove(QueryKey key);
    
    /**
     * Flush this query cache.
     */
    public void clear();
    
    /**
     * Pin the given query result in the cache.
     */
    public boolean pin(QueryKey key);
    
    /**
     * Unpin the given query result from the cache, but do not remove it.
     */
    public boolean unpin(QueryKey key);

    /**
     * Close the query cache.
     */
    public void close();
    
    /**
     * Return a listener that will respond to objects being expired from
     * this query cache.
     */
    public QueryKeyExpirationListener getExpirationListener();
}
