package com.belridex.manage;

import java.io.Serializable;

/**
 * A DataTransferObject that is passed between Client and Server over
 * a socket in order to notify Server that a Clients has shown interest in a
 * given Statistic.
 *
 */
class StatReqDTO
    implements Serializable
{
    /**
     * Both ids are hashCode() values that the server matches against Statistic and Watchable. The
     * constructor takes statId first, the reverse of StatValueDTO.
     */
    private int statId;
    private int watchableId;

    /**
     *
     * @param statId   Unique integer representing the given Statistic
     * @param watchableId  Unique integer representing the given Watchable
     */
    StatReqDTO (int statId, int watchableId)
    {
        this.statId = statId;
        this.watchableId = watchableId;
    }

    /**
     * Access the given Statistic Id.
     *
     * @return Unique integer representing the  Statistic
     */
    int getStatId ()
    {
        return statId;
    }

    /**
     * Access the given Watchable Id.
     *
     * @return Unique integer representing the Watchable
     */
    int getWatchableId ()
    {
        return watchableId;
    }

    public String toString()
    {
        return "statId: "+statId+"  watchId: "+watchableId;
    }
}
