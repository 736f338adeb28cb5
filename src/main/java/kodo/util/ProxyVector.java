/*
 * A Vector that checks elements against the allowed type and reports each mutation to its owner
 * through Proxies.makeDirty. Appends and removals are recorded in a CollectionChangeTracker when
 * tracking is on. An insert or replace at a position stops tracking. The legacy element methods
 * route to add, set, remove and clear, so every path is checked and reported. Removed or replaced
 * elements go to Proxies.removed.
 */
package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import kodo.runtime.KodoStateManager;

/**
 * Proxy implementation of {@link Vector}. Appends and removals are tracked;
 * a change at a position stops tracking, so the whole list is written.
 */
public class ProxyVector
    extends Vector
    implements ProxyCollection
{
    private Class _elementType = null;
    /**
     * Null without tracking; each use checks it.
     */
    private CollectionChangeTracker _ct = null;
    private KodoStateManager _sm = null;
    private int _field = -1;

    public ProxyVector ()
    {
    }

    public ProxyVector (Class elementType, boolean trackChanges)
    {
        _elementType = elementType;
        if (trackChanges)
            _ct = new CollectionChangeTracker (this, true);
    }

    public void setOwner (KodoStateManager sm, int field)
    {
        _sm = sm;
        _field = field;
    }

    public KodoStateManager getOwner ()
    {
        return _sm;
    }

    public int getOwnerField ()
    {
        return _field;
    }

    public ChangeTracker getChangeTracker ()
    {
        return _ct;
    }

    public Object copy (Object orig)
    {
        return new Vector ((Collection) orig);
    }

    public ProxyCollection newInstance (Class elementType, Comparator comp,
        boolean trackChanges)
    {
        // The comparator is ignored; a vector keeps insertion order.
        return new ProxyVector (elementType, trackChanges);
    }

    public boolean add (Object value)
    {
        Proxies.assertAllowedType (value, _elementType);
        Proxies.makeDirty (this);
        super.add (value);
        if (_ct != null)
            _ct.added (value);
        // Always true, since a vector accepts every element.
        return true;
    }

    public void add (int index, Object value)
    {
        // Inserting at the end is an append and stays tracked.
        if (index == size ())
        {
            add (value);
            return;
        }
        Proxies.assertAllowedType (value, _elementType);
        Proxies.makeDirty (this);
        // An insert inside the vector shifts positions the tracker cannot record, so tracking
        // stops.
        if (_ct != null)
            _ct.stopTracking ();
        // Calls the superclass directly, because insertElementAt here calls back into add(int,
        // Object) and would recurse.
        super.insertElementAt (value, index);
    }

    public void addElement (Object value)
    {
        add (value);
    }

    public void insertElementAt (Object value, int index)
    {
        add (index, value);
    }

    public void setElementAt (Object value, int index)
    {
        // Routes to set so a replace stops tracking and reports the old element.
        set (index, value);
    }

    public void removeElementAt (int index)
    {
        remove (index);
    }

    public boolean removeElement (Object o)
    {
        return remove (o);
    }

    public void removeAllElements ()
    {
        // Routes to clear, which calls the superclass removeAllElements.
        clear ();
    }

    public boolean addAll (Collection values)
    {
        for (Iterator itr = values.iterator (); itr.hasNext ();)
            add (itr.next ());
        // True for any non-empty input, since every add succeeds.
        return !values.isEmpty ();
    }

    public boolean addAll (int index, Collection values)
    {
        // The index advances so inserted elements keep their order.
        for (Iterator itr = values.iterator (); itr.hasNext ();)
            add (index++, itr.next ());
        return !values.isEmpty ();
    }

    public Object set (int index, Object value)
    {
        Proxies.assertAllowedType (value, _elementType);
        Proxies.makeDirty (this);
        // Replacing at a position stops tracking.
        if (_ct != null)
            _ct.stopTracking ();
        Object old = super.set (index, value);
        // The old element is reported only if a different object replaced it.
        if (old != value)
            Proxies.removed (this, old, false);
        return old;
    }

    public Object remove (int index)
    {
        Proxies.makeDirty (this);
        Object old = super.remove (index);
        // The removed element is recorded, then reported.
        if (_ct != null)
            _ct.removed (old);
        Proxies.removed (this, old, false);
        return old;
    }

    public boolean remove (Object o)
    {
        // Removes the first equal element through remove(int), so it is tracked; returns false if
        // none is found.
        int index = indexOf (o);
        if (index == -1)
            return false;
        remove (index);
        return true;
    }

    public boolean removeAll (Collection c)
    {
        int size = size ();
        for (Iterator itr = iterator (); itr.hasNext ();)
            if (c.contains (itr.next ()))
                itr.remove ();
        // True when the size shrank, for example from 4 to 2.
        return size () < size;
    }

    public boolean retainAll (Collection c)
    {
        int size = size ();
        for (Iterator itr = iterator (); itr.hasNext ();)
            if (!c.contains (itr.next ()))
                itr.remove ();
        // Returns true when any element was dropped.
        return size () < size;
    }

    public void clear ()
    {
        Proxies.makeDirty (this);
        // Tracking stops, and each element is reported before the vector is emptied.
        if (_ct != null)
            _ct.stopTracking ();
        for (Iterator itr = super.iterator (); itr.hasNext ();)
            Proxies.removed (this, itr.next (), false);
        // Calls the superclass directly, since removeAllElements here calls clear and would
        // recurse.
        super.removeAllElements ();
    }

    protected Object writeReplace ()
    {
        // Serialization writes a plain Vector copy.
        return copy (this);
    }
}
