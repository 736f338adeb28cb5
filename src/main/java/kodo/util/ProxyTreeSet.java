/*
 * A TreeSet that checks elements against the allowed type and reports each mutation through
 * Proxies.makeDirty. It records only real additions and removals in a CollectionChangeTracker when
 * tracking is on. Removed elements go to Proxies.removed. Bulk methods route through add and
 * remove, and iteration uses the wrapper from Proxies.iterator. Copies keep the comparator.
 */
package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import kodo.runtime.KodoStateManager;

/**
 * Proxy implementation of {@link TreeSet}.
 */
public class ProxyTreeSet
    extends TreeSet
    implements ProxyCollection
{
    private Class _elementType = null;
    /**
     * Null when built without tracking.
     */
    private CollectionChangeTracker _ct = null;
    private KodoStateManager _sm = null;
    private int _field = -1;

    public ProxyTreeSet ()
    {
    }

    public ProxyTreeSet (Class elementType, Comparator comp,
        boolean trackChanges)
    {
        // A null comparator means natural ordering.
        super (comp);
        _elementType = elementType;
        if (trackChanges)
            _ct = new CollectionChangeTracker (this, false);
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
        // The copy keeps this set's comparator and order.
        TreeSet copy = new TreeSet (comparator ());
        copy.addAll ((Collection) orig);
        return copy;
    }

    public ProxyCollection newInstance (Class elementType, Comparator comp,
        boolean trackChanges)
    {
        return new ProxyTreeSet (elementType, comp, trackChanges);
    }

    public boolean add (Object value)
    {
        Proxies.assertAllowedType (value, _elementType);
        Proxies.makeDirty (this);
        // A duplicate under the comparator returns false before anything is recorded.
        if (!super.add (value))
            return false;
        if (_ct != null)
            _ct.added (value);
        return true;
    }

    public boolean addAll (Collection values)
    {
        boolean added = false;
        for (Iterator itr = values.iterator (); itr.hasNext ();)
            added = add (itr.next ()) || added;
        return added;
    }

    public void clear ()
    {
        Proxies.makeDirty (this);
        // Tracking stops before clearing, then each element is reported before the superclass
        // empties the set.
        if (_ct != null)
            _ct.stopTracking ();
        for (Iterator itr = super.iterator (); itr.hasNext ();)
            Proxies.removed (this, itr.next (), false);
        super.clear ();
    }

    public Iterator iterator ()
    {
        // Removals made through the iterator go through the Proxies wrapper rather than the bare
        // TreeSet iterator.
        return Proxies.iterator (this, super.iterator ());
    }

    public boolean remove (Object o)
    {
        Proxies.makeDirty (this);
        // Only an element actually present is recorded and reported.
        if (!super.remove (o))
            return false;
        if (_ct != null)
            _ct.removed (o);
        Proxies.removed (this, o, false);
        return true;
    }

    public boolean removeAll (Collection c)
    {
        boolean removed = false;
        // Walks the argument, removing each of its elements from this set one at a time.
        for (Iterator itr = c.iterator (); itr.hasNext ();)
            removed = remove (itr.next ()) || removed;
        return removed;
    }

    public boolean retainAll (Collection c)
    {
        int size = size ();
        // Uses this class's iterator(), so removals go through the Proxies wrapper.
        for (Iterator itr = iterator (); itr.hasNext ();)
            if (!c.contains (itr.next ()))
                itr.remove ();
        return size () < size;
    }

    protected Object writeReplace ()
    {
        // Serialization writes a plain TreeSet copy.
        return copy (this);
    }
}
