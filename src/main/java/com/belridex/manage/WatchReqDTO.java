package com.belridex.manage;

import java.io.Serializable;

/**
 *
 * Watchable Request Data Transfer Object.
 * Contains id of Watchable requested by client.
 *
 * @nojavadocs
 *
 */
class WatchReqDTO
    implements Serializable
{
    /**
     * This is the id the client sends to ask for a watchable. It is compared with WatchableDTO
     * ids, which are hashCode values.
     */
    private int watchableId;

    /**
     * Constructor
     * <p>
     * Initializes new WatchReqDTO from specified id
     *
     * @param watchableId unique id of Watchable
     */
    WatchReqDTO (int watchableId)
    {
        this.watchableId = watchableId;
    }

    /**
     * Watchable ID
     *
     *@return unique id of the requested Watchable
     */
    int getWatchableId()
    {
        return watchableId;
    }
}
