/*
 * Event that a Manager passes to each listener when it registers a watchable, carrying the
 * registration name.
 */
package com.belridex.manage;

import java.util.EventObject;

public class ManagerEvent
    extends EventObject
{
    private String name;

    public ManagerEvent (Manager manager, String name)
    {
	super (manager);
	this.name = name;
    }

    public Manager getManager ()
    {
	// Source is always the Manager given to the constructor.
	return (Manager) getSource ();
    }

    public String getName ()
    {
	return name;
    }
}
