package com.belridex.manage;

/**
 * A named value that changes over time. Its <code>hashCode</code>
 * identifies it to remote clients.
 */
public interface Statistic
{
    String getName ();

    String getDescription ();

    /**
     * Describes the unit of the values, for the value axis of a chart.
     */
    String getOrdinateDescription ();

    /**
     * How charts draw the values: 1 shapes, 2 steps, anything else lines.
     */
    int getDrawStyle ();

    /**
     * Add a listener told of each new value; return true if it was not
     * already added.
     */
    boolean addListener (StatisticListener listener);

    /**
     * Remove a listener; return true if it was added.
     */
    boolean removeListener (StatisticListener listener);
}
