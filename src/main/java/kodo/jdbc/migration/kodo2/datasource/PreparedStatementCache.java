/*
 * Caches prepared statements for connections wrapped by newCacheAwareConnection, keyed by physical
 * connection, SQL text, result set type and concurrency. A prepareStatement call removes a
 * matching idle statement from the LRU map and hands it out, or builds a new one. The caller's
 * close then clears its parameters and any open result set and puts it back in the map instead of
 * closing the driver statement. When that put leaves more than maxSize entries, the close evicts
 * and really closes entries belonging to the same connection, in the map's iteration order. A
 * single Statistics object counts requests, hits, creations, replacements and evictions for
 * toString, and the map is changed only while holding its lock.
 */
package kodo.jdbc.migration.kodo2.datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import serp.util.LRUMap;
import serp.util.Localizer;

/**
 * Provides bookkeeping and caching support for {@link PreparedStatement}.
 *
 *
 * @nojavadoc
 */
public class PreparedStatementCache
{
    
    private static Localizer _loc =
        Localizer.forPackage(PreparedStatementCache.class);
    
    /**
     * Holds only idle statements; a statement that has been handed out is absent until its close
     * puts it back.
     */
    private final SortedMap _psCache = new LRUMap();
    /**
     * Keys whose cached statement was handed out; a put under the key removes it, so a new
     * statement for a key found here counts as unavailable rather than created.
     */
    private final Set _oldKeys = new HashSet();
    private int _maxSize = 50;
    private final Statistics _stats = new Statistics();
    private final DataSourceImpl _ds;
    
    public PreparedStatementCache (DataSourceImpl ds)
    {
        this(ds, 50);
    }
    
    public PreparedStatementCache (DataSourceImpl ds, int maxSize)
    {
        _ds = ds;
        setMaxSize (maxSize);
    }
    
    public String toString()
    {
        return toString (new StringBuffer(255)).toString();
    }
    
    public StringBuffer toString (StringBuffer buffer)
    {
        return buffer.append("[requests=").append(_stats.requests).append(';').
            append("size=").append(_psCache.size()).append(';').
            append("max=").append(_maxSize).append(';').
            append("hits=").append(_stats.hits).append(';').
            append("created=").append(_stats.created).append(';').
            append("redundant=").append(_stats.redundant).append(';').
            append("overflow=").append(_stats.overflow).append(';').
            append("new=").append(_stats.newStatements).append(';').
            append("leaked=").append(_stats.leaked).append(';').
            append("unavailable=").append(_stats.unavailable).append(']');
    }
    
    public int getMaxSize()
    {
        return _maxSize;
    }
    
    public void setMaxSize (int maxSize)
    {
        // Zero is accepted: after a put, size 1 exceeds 0, so the close evicts an entry of its own
        // connection, possibly the one just stored.
        if (maxSize < 0)
            throw new IllegalArgumentException("maxSize = "+maxSize);
        _maxSize = maxSize;
    }
    
    public Connection newCacheAwareConnection (
        Connection conn)
    {
        // prepareStatement calls on the returned wrapper go through this cache.
        return new CacheAwareConnection (conn, this);
    }
    
    /**
     * One counter set shared by every connection this cache wraps.
     */
    private class Statistics
    {
        public long requests = 0;
        public long leaked = 0;
        public long hits = 0;
        public long created = 0;
        public long unavailable = 0; //in cache, but not available
        public long newStatements = 0; //actually created PreparedStatements
        public long redundant = 0; //statements replacing one already cached under the same key
        public long overflow = 0; //removals to make room in LRU
    }
    
    private static class CachePreparedStatement 
        extends PreparedStatementWrapper
    {
        private final Key _key;
        /**
         * True while the statement sits in the cache; close returns early when it is set, so a
         * second close does not store it twice.
         */
        private boolean _checkedIn;
        private final Throwable _startPoint;
        private final PreparedStatementCache cache;
        
        public CachePreparedStatement (PreparedStatementCache cache, DataSourceImpl ds, ConnectionWrapper cw, 
            Key key, PreparedStatement statement)
            throws SQLException
        {
            super (ds, cw, statement);
            this.cache = cache;
            _checkedIn = false;
            _startPoint = new Throwable();
            _key = key;
            // Counts only constructed wrappers, so cache hits do not increase it.
            cache._stats.newStatements++;
        }
        
        public void checkout()
        {
            // Marks the statement as in use again so its next close returns it to the cache.
            _checkedIn = false;
        }
        
        void destroy()
            throws SQLException
        {
            // Bypasses the caching close and closes the wrapped statement through the superclass.
            super.close();
        }
        
        public void close()
            throws SQLException
        {
            if (isClosed() || _checkedIn)
                return;
            // Set before cleanup so that a close re-entered during the steps below returns early.
            _checkedIn = true;
            
            try {
                // Parameters are cleared so the next borrower starts unbound; a failure is ignored
                // so the statement is still cached.
                getPreparedStatement().clearParameters();
            } catch (Exception e) {}
            
            try {
                ResultSet rs = getPreparedStatement().getResultSet();
                if (rs != null)
                    rs.close();
            } catch (Throwable t) {}
            
            synchronized (cache._psCache){
                // A non-null result means another statement was already cached under this key, as
                // when two callers prepared the same SQL on one connection and both closed; the
                // older one is closed and counted as redundant.
                CachePreparedStatement stmnt =
                (CachePreparedStatement) cache._psCache.put (_key, this);
                // An idle statement exists for the key again, so a later creation under it counts
                // as created, not unavailable.
                cache._oldKeys.remove (_key);
                if (stmnt != null){
                    cache._stats.redundant++;
                    try {
                        stmnt.destroy();
                    } catch (Exception se){
                        _ds.warn(_loc.get("close-err"), getConnection(), se, false);
                    }
                }
                
                if (cache._psCache.size() > cache._maxSize){
                    Iterator i = cache._psCache.entrySet().iterator();
                    // Example: maxSize 2 and three entries, the first owned by another connection;
                    // that entry is skipped, the next one of this connection is evicted, size
                    // becomes 2 and the loop stops. If this connection has no entries left, size
                    // may stay above the limit.
                    while (cache._psCache.size() > cache._maxSize && i.hasNext()){
                        Map.Entry entry = (Map.Entry) i.next();
                        CachePreparedStatement cacheStatement = (CachePreparedStatement)entry.getValue();
                        // only evict statements belonging to this statement's connection
                        if (!cacheStatement._connectionWrapper.equals(_connectionWrapper))
                            continue;
                        
                        i.remove ();
                        cache._stats.overflow++;
                        try {
                            cacheStatement.destroy();
                        } catch (Exception se){
                            _ds.warn(_loc.get("close-err"), getConnection(), se, false);
                        }
                    }
                }
            }
        }
    }
    
    private class CacheAwareConnection 
        extends ConnectionWrapper
        implements Comparable
    {
        
        private final PreparedStatementCache _cache;
                
        public CacheAwareConnection (Connection conn, PreparedStatementCache cache)
        {
            super (PreparedStatementCache.this._ds, conn);
            _cache = cache;
        }
        
        public PreparedStatement prepareStatement (String sql)
            throws SQLException
        {
            return prepareStatement (sql, -1, -1);
        }
        
        public PreparedStatement prepareStatement (String sql, int type, int concur)
            throws SQLException
        {
            _stats.requests++;
            // The physical connection is part of the key, so the same SQL on two connections gives
            // separate entries.
            Key key = new Key (getConnection(), sql, type, concur);
            CachePreparedStatement ps;
            
            synchronized (_psCache){
                // remove from cache while in use
                ps = (CachePreparedStatement) _psCache.remove (key);
            }
            
            // A statement found closed is dropped here and a new one is built below.
            if (ps != null && !ps.isClosed()){
                _stats.hits++;
                // Marks the key as handed out until a statement is put back under it.
                _oldKeys.add (key);
                ps.checkout();
                // If the statement turned out closed, the hit is still counted but a new statement
                // is built.
                if (!ps.isClosed())
                    return ps;
            }
            
            
            if (_oldKeys.contains (key)) {
                _stats.unavailable++;
            } else {
                _stats.created++;
            }
            
            // The pair -1, -1 comes from the one-argument overload and selects the driver's
            // prepareStatement without type and concurrency.
            if (type == -1 && concur == -1)
                ps = new CachePreparedStatement (
                PreparedStatementCache.this, PreparedStatementCache.this._ds, this, key, super.prepareStatement(key.sql));
            else
                ps = new CachePreparedStatement (
                PreparedStatementCache.this, PreparedStatementCache.this._ds, this, key, super.prepareStatement(key.sql, type, concur));
            
            ps.setSql(key.sql);
            return ps;
        }
        
        public long getRequestCount()
        {
            // Returns the cache-wide request counter, not a count for this connection alone.
            return _stats.requests;
        }
        
        public int compareTo(Object other){
            // Any object that is not a CacheAwareConnection compares as smaller than this one.
            if (!(other instanceof CacheAwareConnection))
                return 1;
            
            long otherCount = ((CacheAwareConnection)other).getRequestCount();
            // The difference of the two counters, narrowed to int.
            return (int) (getRequestCount() - otherCount);
        }
        
        public String toString(){
            // Shows the shared cache statistics.
            return _cache.toString();
        }
    }
    
    /**
     * Value key for the statement map; two keys are equal only when the connection (by equals),
     * SQL text, type and concurrency all match.
     */
    private static class Key {
        public final Connection conn;
        public final String sql;
        public final int type;
        public final int concur;
        
        public Key (Connection conn, String sql, int type, int concur)
        {
            this.conn = conn;
            this.sql = sql;
            this.type = type;
            this.concur = concur;
        }
        
        public int hashCode()
        {
            // Built from the same four fields that equals compares, so equal keys get equal
            // hashes.
            return conn.hashCode() + sql.hashCode() + type + concur % Integer.MAX_VALUE;
        }
        
        public boolean equals (Object other)
        {
            if (other == this)
                return true;
            Key key = (Key) other;
            return key.conn.equals(conn) && key.sql.equals(sql) &&
                key.type == type && key.concur == concur;
        }
    }
}
