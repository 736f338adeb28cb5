/*
 * Stands in locally for a remote Statistic built from a StatisticDTO; when a listener is added, it
 * asks the ManagerClient to request that statistic's updates from the server.
 */
package com.belridex.manage;

class StatisticStub
    extends SimpleStatistic
{
    private ManagerClient managerClient;
    private int statId;
    private WatchableStub watchable;

    StatisticStub(StatisticDTO statdto, WatchableStub watchable,
	    ManagerClient managerClient)
    {
        super (statdto.getName(), statdto.getDescription(),
                statdto.getOrdinateDescription(), statdto.getDrawStyle(),
                watchable, false);
        this.statId = statdto.getStatId();
        this.watchable = watchable;
        this.managerClient = managerClient;
    }

    /**
     * We need to notify the manager client that this stub is interested
     * in recieving updates from the remote stat.
     */
    public boolean addListener(StatisticListener listener)
    {
        // Interest is registered only when super.addListener returns true, so a rejected listener
        // sends no request, while each accepted one calls registerInterest again.
        if (super.addListener(listener)) {
            if (managerClient != null) {
                managerClient.registerInterest(watchable, this);
            } else {
                System.out.println("StatisticStub:  ManagerClient is null");
            }
            return true;
        } else {
            return false;
        }
    }

    int getStatId()
    {
        return statId;
    }

    /**
     * Changes only the watchable later passed to registerInterest.
     */
    void setWatchable(WatchableStub watchable)
    {
        this.watchable = watchable;
    }
}
