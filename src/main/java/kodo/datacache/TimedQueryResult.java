/*
 * Pairs a query result list with an expiration time; getData returns null once that time has
 * passed.
 */
package kodo.datacache;

import java.util.List;

/**
 * <P>A wrapper for a query result that can store a timeout.</p>
 */
class TimedQueryResult {

    private long _expirationTime = -1;
    private List _data;

    TimedQueryResult(QueryKey qk, List data) {
        _data = data;
        int timeout = qk.getTimeout();
        // A timeout of 0 or -1 keeps -1, which never expires; 5000 means five seconds from now.
        if (timeout > 0) {
            _expirationTime = System.currentTimeMillis() + timeout;
        }
    }

    public boolean isValid() {
        return _expirationTime == -1
            || _expirationTime > System.currentTimeMillis();
    }

    public List getData() {
        if (isValid()) {
            return _data;
        } else {
            return null;
        }
    }
}
