package com.belridex.manage;

import java.util.EventObject;

/**
 * Tells that a {@link Statistic} was added to the source {@link Watchable}.
 */
public class WatchableEvent
    extends EventObject
{
    private final Statistic _statistic;

    public WatchableEvent (Watchable source, Statistic statistic)
    {
        // EventObject refuses a null source with IllegalArgumentException.
        super (source);
        _statistic = statistic;
    }

    /**
     * The statistic added.
     */
    public Statistic getStatistic ()
    {
        return _statistic;
    }
}
