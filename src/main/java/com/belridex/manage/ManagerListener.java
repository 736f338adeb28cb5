/*
 * Manager.registerWatchable calls this once per listener, after storing the watchable.
 */
package com.belridex.manage;

import java.util.EventListener;

public interface ManagerListener
    extends EventListener
{
    void watchableRegistered (ManagerEvent event);
}
