package com.belridex.manage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * Watchable Stub Object.
 * Contains state of a Watchable.
 *
 * @nojavadocs
 *
 */
class WatchableStub
    implements Watchable
{
    private WatchableDTO _watchabledto;
    private Collection _statistics;
    private HashMap _statHashMap;

    private Collection _listeners;
    private ManagerClient _managerClient;

    /**
     * Constructor
     * <p>
     * Creates new stub with data from the specified WatchableDTO
     * (Watchable Data Transfer Object)
     *
     * @param watchabledto Watchable Data Transfer Object
     */
    WatchableStub( WatchableDTO watchabledto, ManagerClient managerClient)
    {
        _statistics = new ArrayList();
        _statHashMap = new HashMap();
        _listeners = new ArrayList();
        _watchabledto = watchabledto;
        _managerClient = managerClient;

        Iterator i = watchabledto.getStatistics().iterator();
        while(i.hasNext())
        {
            StatisticStub stat = new StatisticStub((StatisticDTO)i.next(), this, managerClient);
            _statistics.add(stat);
            // Statistics are indexed by stat id for getStatistic. A duplicate id replaces the map
            // entry, but both stubs stay in _statistics.
            _statHashMap.put(new Integer(stat.getStatId()), stat);
        }
    }

    /**
     * addStatistic
     *
     * Create new statistic and add it to Watchable
     *
     *@param statdto StatisticDTO object with statistic state
     */
    void addStatistic( StatisticDTO statdto )
    {
        // The new stub is stored in the list and the map before any listener hears of it, so
        // listeners can already look it up.
        StatisticStub stat = new StatisticStub(statdto, this, _managerClient);
        _statistics.add(stat);
        _statHashMap.put(new Integer(stat.getStatId()), stat);

        WatchableEvent event = new WatchableEvent(this, stat);
        Iterator i = _listeners.iterator();
        while (i.hasNext())
        {
            WatchableListener listener = (WatchableListener)i.next();
            listener.watchableChanged(event);
        }
    }

    /**
     * getStatistics
     *
     *@return Collection of Statistics Objects (StatisticStubs) for this Watchable
     */
    public Collection getStatistics()
    {
        // This is the live list, not a copy, so callers see and can change later additions.
        return _statistics;
    }

    /**
     * Watchable Id
     *
     *@return unique id of this Watchable
     */
    int getWatchableId()
    {
        return _watchabledto.getWatchableId();
    }

    StatisticStub getStatistic(int statId)
    {
        // Returns null when no statistic has this id.
        return (StatisticStub) _statHashMap.get(new Integer(statId));
    }

    public boolean addListener(WatchableListener listener)
    {
        // ArrayList.add always returns true, so the same listener can be added twice, and each
        // call registers interest again.
        if (_listeners.add(listener))
        {
            if (_managerClient != null)
            {
                _managerClient.registerInterest(this);
            }
            else
            {
                // Without a client, the listener is still kept and true is returned, but the
                // server is never told of interest.
                System.out.println("StatisticStub:  ManagerClient is null");
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean removeListener(WatchableListener listener)
    {
        // Removing a listener does not withdraw the interest registered with the manager client.
        return _listeners.remove(listener);
    }

    public void clearListeners()
    {
        _listeners.clear();
    }
}
