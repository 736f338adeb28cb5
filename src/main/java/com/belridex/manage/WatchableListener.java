package com.belridex.manage;

import java.util.EventListener;

/**
 * Told when a {@link Watchable} gains a {@link Statistic}.
 */
public interface WatchableListener
    extends EventListener
{
    /**
     * Called with the watchable as source and the new statistic.
     */
    void watchableChanged (WatchableEvent event);
}
