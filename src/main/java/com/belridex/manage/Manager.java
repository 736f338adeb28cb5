package com.belridex.manage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A JMX-like class that allows watchable class instances of any sort to 
 * register themselves for monitoring.
 * <p />
 * <code>Watchable</code> objects are registered by name with the
 * <code>registerWatchable</code> method, and registered listeners are
 * notified of each registration.
 */
public class Manager 
{
    
    /**
     * Keyed by name. Registering an existing name replaces the earlier watchable, and listeners
     * are still notified.
     */
    private HashMap _registeredWatchables;
    private Collection _listeners;


    /**
     * Constructor. Initializes the <code>HashMap</code> of registered 
     * watchables.
     */
    public Manager ()
    {
        _listeners = new ArrayList ();
        _registeredWatchables = new HashMap ();
    }

    /**
     * Accessor for the <code>HashMap</code> instance of registered watchables.
     *
     * @return the <code>HashMap</code> of registered watchables.
     */
    public HashMap getWatchables ()
    {
        // Returns the live map itself, so changes made through it skip listener notification.
        return _registeredWatchables;
    }

    /**
     * Returns a <code>Watchable</code> object based on the given name,
     * or <code>null</code> if no such object is found. The <code>Watchable</code>
     * can then be interrogated for supported statistics and other
     * relevant information.
     *
     * @param name the name of the <code>Watchable</code> object to return
     * @return the <code>Watchable</code> object with the given name, or 
     * <code>null</code> if one isn't found
     */
    public Watchable getWatchable (String name)
    {
        return (Watchable) _registeredWatchables.get (name);
    }

    /**
     * Registers a <code>Watchable</code> object with the given name.
     *
     * @param name the name to give the <code>Watchable</code> object
     * @param watchable the <code>Watchable</code> object to register
     */
    public void registerWatchable (String name, Watchable watchable)
    {
        _registeredWatchables.put (name, watchable);
	// Listeners run on the caller's thread after the map is updated, so they can already look the
	// name up. They must not add or remove listeners here, because the ArrayList iterator would
	// throw ConcurrentModificationException.
	Iterator i = _listeners.iterator ();
	while (i.hasNext ()) {
	    ((ManagerListener) i.next ()).watchableRegistered
		(new ManagerEvent (this, name));
	}
    }

    /**
     * Adds the given listener to the set of listeners that
     * are notified upon registration of watchables.
     */
    public boolean addListener (ManagerListener listener)
    {
	// Backed by an ArrayList, so a listener added twice is notified twice, and remove drops one
	// occurrence.
	return _listeners.add (listener);
    }

    /**
     * Removes the given listener from the set of listeners 
     * that are notified whenever a watchable is registered.
     */
    public boolean removeListener (ManagerListener listener)
    {
	return _listeners.remove (listener);
    }

    /**
     * Removes all listeners from the set of listeners.
     */
    public void clearListeners ()
    {
	_listeners.clear ();
    }
}
