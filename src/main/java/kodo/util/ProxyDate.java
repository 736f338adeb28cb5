/*
 * A Date subclass that reports each mutation to the state manager and field given to setOwner.
 * Every setter calls Proxies.makeDirty before the superclass changes the time. No change tracker
 * is kept, so any change marks the whole value dirty. Copying or serializing it yields a plain
 * Date.
 */
package kodo.util;

import java.util.Date;

import kodo.runtime.KodoStateManager;

/**
 * Proxy implementation of {@link Date}: every setter dirties the owner.
 */
public class ProxyDate
    extends Date
    implements Proxy
{
    /**
     * Owner and field index stay null and -1 until setOwner is called.
     */
    private KodoStateManager _sm = null;
    private int _field = -1;

    public void setOwner (KodoStateManager sm, int field)
    {
        _sm = sm;
        _field = field;
    }

    public KodoStateManager getOwner ()
    {
        return _sm;
    }

    public int getOwnerField ()
    {
        return _field;
    }

    public ChangeTracker getChangeTracker ()
    {
        // Null: a date has no separate parts to record, so callers get no tracker for it.
        return null;
    }

    public Object copy (Object orig)
    {
        // Copies only the millisecond time into a new plain Date, so the copy has no owner.
        return new Date (((Date) orig).getTime ());
    }

    public void setTime (long time)
    {
        // The owner is notified before the superclass changes the time; the other setters below
        // keep the same order.
        Proxies.makeDirty (this);
        super.setTime (time);
    }

    public void setYear (int year)
    {
        Proxies.makeDirty (this);
        super.setYear (year);
    }

    public void setMonth (int month)
    {
        Proxies.makeDirty (this);
        super.setMonth (month);
    }

    public void setDate (int date)
    {
        Proxies.makeDirty (this);
        super.setDate (date);
    }

    public void setHours (int hours)
    {
        Proxies.makeDirty (this);
        super.setHours (hours);
    }

    public void setMinutes (int minutes)
    {
        Proxies.makeDirty (this);
        super.setMinutes (minutes);
    }

    public void setSeconds (int seconds)
    {
        Proxies.makeDirty (this);
        super.setSeconds (seconds);
    }

    protected Object writeReplace ()
    {
        // Serialization writes a plain Date copy in place of the proxy, so the owner link is not
        // written.
        return copy (this);
    }
}
