package com.belridex.manage;

import com.belridex.conf.Configurable;
import com.belridex.util.Closeable;

/**
 * Generic interface for connector classes that communicate between the
 * server and the client.
 */
public interface ManagerServer
    extends Runnable, Configurable, Closeable 
{
    /**
     * Sets the <code>Manager</code> instance to which the connector
     * should attach.
     *
     * @param manager the <code>Manager</code> instance
     */
    void setManagerInstance (Manager manager);

    /**
     * Instructs the <code>ManagerServer</code> to terminate its 
     * monitoring activity and shutdown.
     */
    void close ();
}
