package com.belridex.manage;

import com.belridex.conf.Configurable;
import com.belridex.util.Closeable;

/**
 * Provides a generic interface for <code>Manager</code> client components.
 */
public interface ManagerClient
    extends Runnable, Configurable, Closeable 
{
    /**
     * Sets the instance of <code>Manager</code> that the client should use.
     *
     * @param manager the <code>Manager</code> instance
     */
    void setManagerInstance (Manager manager);

    /**
     * Registers interest in a <code>StatisticStub</code>. Whenever the
     * watchable server notifies this client of a change in the value of
     * the relevant <code>Statistic</code>, the stub will be updated.
     *
     * @param watchable the <code>Watchable</code> associated with the
     * <code>Statistic</code>.
     * @param stat the <code>Statistic</code> in which to register interest
     * @throws <code>BrokenConnectionException</code> if the client is no
     * longer able to communicate with the server, and thus cannot register
     * interest
     */
    void registerInterest (WatchableStub watchable, StatisticStub stat)
	throws BrokenConnectionException;

    /**
     * Registers interest in a <code>WatchableStub</code>. Whenever the
     * watchable server notifies this client of the presence of a new
     * <code>Statistic</code>, this client will create a new 
     * <code>StatisiticStub</code> and pass the new object into the given
     * <code>watchable</code>. 
     *
     * @param watchable the <code>Watchable</code> in which to register
     * interest.
     * @throws <code>BrokenConnectionException</code> if the client is no
     * longer able to communicate with the server, and thus cannot register
     * interest.
     * @see registerInterest(com.belridex.manage.WatchableStub watchable, com.belridex.manage.StatisticStub stat)
     */
    void registerInterest (WatchableStub watchable)
	throws BrokenConnectionException;
}
