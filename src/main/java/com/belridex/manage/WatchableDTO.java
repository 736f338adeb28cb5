package com.belridex.manage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 *
 * Watchable Data Transfer Object.
 * Contains state of Watchable.
 *
 * @nojavadocs
 *
 */
class WatchableDTO
    implements Serializable
{
    String name;
    int watchableId;
    Collection statistics;

    /**
     * Constructor
     * <p>
     * Initializes new WatchableDTO from specified actual Watchable
     * and its name in the manager.
     *
     * @param name name of Watchable from Manager Attributes
     * @param watchable Watchable object
     */
    WatchableDTO (String name, Watchable watchable)
    {
        // The list is filled at construction and returned directly by getStatistics, with no copy.
        this.statistics = new ArrayList();
        this.name = name;

        // The id is the watchable's hashCode, so it is unique only as far as hashCode is, and it
        // is passed to every StatisticDTO so each knows its owner.
        watchableId = watchable.hashCode();

        Iterator i = watchable.getStatistics().iterator();
        while(i.hasNext())
            statistics.add(new StatisticDTO( (Statistic)i.next(), watchableId ));
    }

    /**
     * Name
     *
     *@return name of Watchable as registered in Manager
     */
    String getName()
    {
        return name;
    }

    /**
     * Watchable ID
     *
     *@return unique id of this Watchable
     */
    int getWatchableId()
    {
        return watchableId;
    }

    /**
     * List of StatisticDTO
     *
     *@return List of StatisticDTO Objects for each Statistic in this Watchable
     */
    Collection getStatistics()
    {
        return statistics;
    }
}
