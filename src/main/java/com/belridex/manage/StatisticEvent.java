package com.belridex.manage;

import java.util.EventObject;

/**
 * A new value of the source {@link Statistic}, taken at the given time.
 */
public class StatisticEvent
    extends EventObject
{
    private final long _time;
    private final double _value;

    /**
     * The time is as given by the setter; SimpleStatistic passes the clock time when none is
     * given.
     */
    public StatisticEvent (Statistic source, long time, double value)
    {
        super (source);
        _time = time;
        _value = value;
    }

    public Statistic getStatistic ()
    {
        // The cast holds because the only constructor takes a Statistic.
        return (Statistic) getSource ();
    }

    /**
     * The time of the value, in milliseconds since the epoch.
     */
    public long getTime ()
    {
        return _time;
    }

    public double getValue ()
    {
        return _value;
    }
}
