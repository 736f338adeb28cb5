package com.belridex.manage;

import java.util.EventListener;

/**
 * Told of each new value of a {@link Statistic}.
 */
public interface StatisticListener
    extends EventListener
{
    /**
     * SimpleStatistic calls this on the setting thread, outside its lock.
     */
    void statisticChanged (StatisticEvent event);
}
