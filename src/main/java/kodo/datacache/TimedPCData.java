package kodo.datacache;

import java.util.Collection;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PCData;

/**
 * Simple wrapper for PCDatas that includes a timeout.
 */
class TimedPCData implements PCData {
    
    private PCData _data;
    /**
     * Absolute time in milliseconds on the same clock as System.currentTimeMillis, compared by
     * TimedDataCache.isTimedOut.
     */
    private long _expirationTime;

    /**
     * Construct a timed <code>PCData</code> for the given object
     * and expiration time.
     *
     * @param data the raw <code>PCData</code> being cached
     * @param exp the time of expiration, in millis since Jan 1, 1970;
     *  this value should be compatible with {@link System#currentTimeMillis}
     */
    public TimedPCData(PCData data, long exp) {
        _data = data;
        _expirationTime = exp;
    }

    /**
     * Return the time of expiration for this <code>PCData</code>.
     * 
     * @return the time of expiration, in millis since Jan 1, 1970;
     *  this value should be compatible with {@link System#currentTimeMillis}
     */
    public long getExpirationTime() {
        return _expirationTime;
    }
    
    public Object getObjectId() {
        return _data.getObjectId();
    }

    public Class getType() {
        return _data.getType();
    }

    public Object getData(int field) {
        return _data.getData(field);
    }

    public void setData(int field, Object value) {
        _data.setData(field, value);
    }

    public boolean isLoaded(int field) {
        return _data.isLoaded(field);
    }

    public void setLoaded(int field, boolean loaded) {
        _data.setLoaded(field, loaded);
    }

    public Object getVersion() {
        return _data.getVersion();
    }

    public void setVersion(Object version) {
        _data.setVersion(version);
    }

    public void load(KodoStateManager sm, FetchConfiguration fetch,
        Object context) {
        _data.load(sm, fetch, context);
    }

    public Collection load(KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object context) {
        return _data.load(sm, fields, fetch, context);
    }

    public void store(KodoStateManager sm) {
        _data.store(sm);
    }

    public void store(KodoStateManager sm, Collection fields) {
        _data.store(sm, fields);
    }
}
