package com.belridex.manage;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Statistic} whose value is set by its owner; each value set is
 * sent to the listeners as a {@link StatisticEvent}.
 */
public class SimpleStatistic
    implements Statistic
{
    private final String _name;
    private final String _description;
    private final String _ordinateDescription;
    private final int _drawStyle;
    private final boolean _changesOnly;
    private final List _listeners = new ArrayList ();
    private double _value = 0;

    /**
     * A statistic drawn as lines that tells of changed values only.
     */
    public SimpleStatistic (String name, String description,
        String ordinateDescription, Watchable owner)
    {
        this (name, description, ordinateDescription, 0, owner, true);
    }

    /**
     * @param owner the watchable that offers this statistic
     * @param changesOnly if true, a value equal to the current one (at
     * first 0) is not sent to the listeners
     */
    public SimpleStatistic (String name, String description,
        String ordinateDescription, int drawStyle, Watchable owner,
        boolean changesOnly)
    {
        _name = name;
        _description = description;
        _ordinateDescription = ordinateDescription;
        _drawStyle = drawStyle;
        _changesOnly = changesOnly;
    }

    public String getName ()
    {
        return _name;
    }

    public String getDescription ()
    {
        return _description;
    }

    public String getOrdinateDescription ()
    {
        return _ordinateDescription;
    }

    public int getDrawStyle ()
    {
        return _drawStyle;
    }

    public synchronized boolean addListener (StatisticListener listener)
    {
        return !_listeners.contains (listener) && _listeners.add (listener);
    }

    public synchronized boolean removeListener (StatisticListener listener)
    {
        return _listeners.remove (listener);
    }

    /**
     * Set the value as of now.
     */
    public void setValue (double value)
    {
        setValue (System.currentTimeMillis (), value);
    }

    /**
     * Set the value as of <code>time</code> and tell the listeners.
     */
    public void setValue (long time, double value)
    {
        Object[] listeners;
        synchronized (this)
        {
            if (_changesOnly && value == _value)
                return;
            _value = value;
            listeners = _listeners.toArray ();
        }
        StatisticEvent event = new StatisticEvent (this, time, value);
        for (int i = 0; i < listeners.length; i++)
            ((StatisticListener) listeners[i]).statisticChanged (event);
    }
}
