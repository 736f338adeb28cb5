package com.belridex.manage;

import java.io.Serializable;

/**
 * A simple Data Transfer Object class that is used to forward new
 * values of a {@link Statistic} from the {@link ManagerServer} to
 * the {@link ManagerClient}.
 *
 */
class StatValueDTO
    implements Serializable
{
    /**
     * These ids are the same ones the client sent in its StatReqDTO, so they tell the client which
     * statistic the value belongs to.
     */
    private int watchableId;
    private int statId;
    private long time;
    private double value;

    /**
     * @param watchableId Unique identifier for parent Watchable
     * @param statId  Unique identifier for Statistic
     * @param time The time associated with this data
     * @param value  New Statistic data value
     */
    StatValueDTO(int watchableId, int statId, long time, double value)
    {
        this.watchableId = watchableId;
        this.statId = statId;
        this.value = value;
        // time and value come straight from the StatisticEvent that triggered the send.
        this.time = time;
    }

    /**
     * Access the parent Watchable.
     *
     * @return   Integer representing unique id of parent Watchable
     */
    int getWatchableId()
    {
        return watchableId;
    }

    /**
     * Access the unique identifier for this Statistic.
     *
     * Note: The statId will be unique relative to given Watchable.
     *
     * @return   Integer representing unique id of Statistic
     */
    int getStatId()
    {
        return statId;
    }

    /**
     * Access the new value for the Statistic referenced above.
     *
     * @return   New value of the Statistic
     */
    double getValue()
    {
        return value;
    }

    /**
     * Access the time associated with this data value.
     */
    long getTime()
    {
        return time;
    }

}
