// Stand-in for serp.util.AbstractEventManager (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners and hands each event to every one of them through
 * {@link #fireEvent(Object,Object)}. Listeners may be added or removed
 * while an event is fired; that event still goes to the old ones.
 */
public abstract class AbstractEventManager
{
    private final CopyOnWriteArrayList _listeners = new CopyOnWriteArrayList ();

    /**
     * Add a listener; one already added is not added twice.
     */
    public void registerListener (Object listener)
    {
        if (listener != null)
            _listeners.addIfAbsent (listener);
    }

    public boolean removeListener (Object listener)
    {
        return _listeners.remove (listener);
    }

    public boolean hasListeners ()
    {
        return !_listeners.isEmpty ();
    }

    /**
     * Fire the event to every listener.
     */
    public void fireEvent (Object event)
    {
        for (Iterator itr = _listeners.iterator (); itr.hasNext ();)
            fireEvent (event, itr.next ());
    }

    /**
     * Hand the event to the given listener.
     */
    protected abstract void fireEvent (Object event, Object listener);
}
