package com.belridex.manage;

import com.belridex.conf.Configurable;

/**
 * A user interface that displays the statistics of a Manager instance.
 * It is Runnable and Configurable.
 *
 */
public interface ManagerUI
    extends Runnable, Configurable
{

    /**
     * Initialize the ManagerUI.
     *
     */
    public void init();

    /**
     * Set the reference to the Manager, whose statistics we're using.
     *
     */
    public void setManagerInstance(Manager inst);
}
