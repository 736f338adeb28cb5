package com.belridex.manage;

import java.util.Collection;

/**
 * An object that offers {@link Statistic}s for monitoring through a
 * {@link Manager}. Its <code>hashCode</code> identifies it to remote
 * clients.
 */
public interface Watchable
{
    /**
     * Return the {@link Statistic}s of this object.
     */
    Collection getStatistics ();

    /**
     * Add a listener told of statistics added later.
     */
    boolean addListener (WatchableListener listener);

    /**
     * Stop telling the listener of added statistics.
     */
    boolean removeListener (WatchableListener listener);

    /**
     * Drops every listener at once.
     */
    void clearListeners ();
}
