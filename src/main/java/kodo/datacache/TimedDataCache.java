/*
 * Wraps another data cache and treats entries that are TimedPCData past their expiration time as
 * absent. get and containsKey also remove such an expired entry from the delegate. put and remove
 * pass straight through but report an expired previous entry as null. Entries that are not
 * TimedPCData never expire here, and each expiry found by get, remove or containsKey is logged at
 * trace level.
 */
package kodo.datacache;

import kodo.conf.JDOConfiguration;
import kodo.runtime.PCData;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * <P>A data cache that respects timeouts.</P>
 */
public class TimedDataCache extends DelegatingDataCache {

    private static final Localizer s_loc =
        Localizer.forPackage(TimedDataCache.class);

    private final Log _log;

    public TimedDataCache(JDOConfiguration conf, DataCache cache) {
        super(cache);
        _log = conf.getLog("kodo.DataCache");
    }

    /**
     * An entry counts as expired when its time is at or before now, so expiration 1000 is already
     * expired at time 1000; null or plain PCData gives false.
     */
    protected boolean isTimedOut(PCData data) {
        if (data instanceof TimedPCData) {
            TimedPCData td = (TimedPCData) data;
            return td.getExpirationTime() <= System.currentTimeMillis();
        } else {
            return false;
        }
    }

    public PCData get(Object oid) {
        boolean timedOut = false;

        PCData o = getDelegate().get(oid);
        timedOut = isTimedOut(o);

        if (timedOut) {
            getDelegate().remove(oid);
            o = null;
        }

        if (timedOut && _log.isTraceEnabled()) {
            _log.trace(s_loc.get ("cache-timeout", oid));
        }

        return o;
    }

    public synchronized PCData put(PCData data) {
        PCData o = getDelegate().put(data);
        // A displaced value that had already expired is reported as if there were no previous
        // value.
        if (isTimedOut(o))
            return null;
        return o;
    }

    public PCData remove(Object oid) {
        boolean timedOut = false;

        PCData o = getDelegate().remove(oid);
        timedOut = isTimedOut(o);
        if (timedOut) {
            o = null;
        }
        if (timedOut && _log.isTraceEnabled()) {
            _log.trace(s_loc.get ("cache-timeout", oid));
        }

        return o;
    }

    public boolean containsKey(Object oid) {
        boolean found = false;
        boolean timedOut = false;
        PCData data = getDelegate().get(oid);
        if (data != null) { // need to watch for null vals as well
            timedOut = isTimedOut(data);
            found = !timedOut;
            if (timedOut) {
                getDelegate().remove(oid);
            }
        }

        if (timedOut && _log.isTraceEnabled()) {
            _log.trace(s_loc.get ("cache-timeout", oid));
        }

        return found;
    }

}
