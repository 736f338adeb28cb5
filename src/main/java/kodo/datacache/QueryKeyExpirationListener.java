package kodo.datacache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <P>Listens for cached objects to expire and then removes
 * all associated query results.
 */
public class QueryKeyExpirationListener implements ExpirationListener {

    private Map _keyQueryMap = new HashMap();
    private QueryCache _cache;

    /**
     * Constructor; supply query cache.
     */
    public QueryKeyExpirationListener (QueryCache cache) {
        _cache = cache;
    }

    /**
     * Registers a QueryKey for future notification of the ObjectId.
     */
    public void registerQueryKey(Object key, QueryKey qk) {
        // The lookup, creation and insert of a set happen under one lock, so concurrent
        // registrations for the same id share one set.
        synchronized (_keyQueryMap) {
            Set s = (Set) _keyQueryMap.get(key);
            if (s == null) {
                s = new HashSet();
                _keyQueryMap.put(key, s);
            }
            s.add(qk);
        }
    }

    public void onExpire (ExpirationEvent event) {
        Object key = event.getObjectId();
        Iterator iter;
        QueryKey qk;
        Set s = null;
        synchronized (_keyQueryMap) {
            s = (Set) _keyQueryMap.remove(key);
            if (s == null)
                return;
        }
        // Iterates outside the lock; the set was taken out of the map above, so a registration
        // running at the same moment goes to a new set and cannot modify this one.
        for (iter = s.iterator(); iter.hasNext();) {
            qk = (QueryKey) iter.next();
            _cache.remove(qk);
        }
    }
}
