/*
 * Copies a Statistic's name, descriptions and draw style into a serializable snapshot, tagged with
 * two integer ids, so it can be written to a socket.
 */
package com.belridex.manage;

import java.io.Serializable;

public class StatisticDTO
    implements Serializable
{
    private String name;
    private String description;
    private String ordDesc;
    private int drawStyle;
    private int statId;
    private int watchId;

    public StatisticDTO(Statistic stat, int watchId)
    {
        name = stat.getName();
        description = stat.getDescription();
        ordDesc = stat.getOrdinateDescription();
        drawStyle = stat.getDrawStyle();

        // The id is the Statistic's hashCode, the same value ManagerSkeleton compares with a
        // StatReqDTO's stat id to find which statistic to stream.
        statId = stat.hashCode();
        this.watchId = watchId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getOrdinateDescription()
    {
        return ordDesc;
    }

    public int getDrawStyle()
    {
        return drawStyle;
    }

    public int getStatId()
    {
        return statId;
    }

    public int getWatchableId()
    {
        return watchId;
    }
}
