/*
 * A LinkedList that checks each element against the allowed type and reports each mutation to its
 * owner through Proxies.makeDirty. Appends and removals are recorded in a CollectionChangeTracker
 * when tracking is on. An insert or replace at a position stops the tracker. Removed or replaced
 * elements are passed to Proxies.removed. The list iterator is wrapped so changes made through it
 * follow the same rules. Bulk and deque methods route through add, set and remove.
 */
package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import kodo.runtime.KodoStateManager;

/**
 * Proxy implementation of {@link LinkedList}. Appends and removals are tracked;
 * a change at a position stops tracking, so the whole list is written.
 */
public class ProxyLinkedList
    extends LinkedList
    implements ProxyCollection
{
    private Class _elementType = null;
    /**
     * Null when built without tracking; each use checks it.
     */
    private CollectionChangeTracker _ct = null;
    private KodoStateManager _sm = null;
    private int _field = -1;

    public ProxyLinkedList ()
    {
    }

    public ProxyLinkedList (Class elementType, boolean trackChanges)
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
        return new LinkedList ((Collection) orig);
    }

    public ProxyCollection newInstance (Class elementType, Comparator comp,
        boolean trackChanges)
    {
        // The comparator is ignored; a list keeps insertion order.
        return new ProxyLinkedList (elementType, trackChanges);
    }

    public boolean add (Object value)
    {
        Proxies.assertAllowedType (value, _elementType);
        Proxies.makeDirty (this);
        super.add (value);
        if (_ct != null)
            _ct.added (value);
        // Always true, since a list accepts every element.
        return true;
    }

    public void add (int index, Object value)
    {
        // An insert at the end is an append, so it stays tracked; on an empty list add(0, x) takes
        // this path.
        if (index == size ())
        {
            add (value);
            return;
        }
        Proxies.assertAllowedType (value, _elementType);
        Proxies.makeDirty (this);
        // An insert inside the list shifts positions, which the tracker cannot record, so tracking
        // stops.
        if (_ct != null)
            _ct.stopTracking ();
        super.add (index, value);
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
        // The index rises after each insert so the elements keep their order: at index 1 in [a,
        // b], x and y end as [a, x, y, b].
        for (Iterator itr = values.iterator (); itr.hasNext ();)
            add (index++, itr.next ());
        return !values.isEmpty ();
    }

    public Object set (int index, Object value)
    {
        Proxies.assertAllowedType (value, _elementType);
        Proxies.makeDirty (this);
        // Replacing at a position stops tracking, as an insert does.
        if (_ct != null)
            _ct.stopTracking ();
        Object old = super.set (index, value);
        // The old element is reported only when a different object took its place.
        if (old != value)
            Proxies.removed (this, old, false);
        return old;
    }

    public Object remove (int index)
    {
        Proxies.makeDirty (this);
        Object old = super.remove (index);
        if (_ct != null)
            _ct.removed (old);
        // The removed element is always reported, after the tracker records it.
        Proxies.removed (this, old, false);
        return old;
    }

    public boolean remove (Object o)
    {
        // Removes the first equal element, found by its index, through remove(int) so it is
        // tracked.
        int index = indexOf (o);
        if (index == -1)
            return false;
        remove (index);
        return true;
    }

    public boolean removeAll (Collection c)
    {
        int size = size ();
        // LinkedList's iterator comes from listIterator(0), so each itr.remove goes through the
        // wrapper below and is reported.
        for (Iterator itr = iterator (); itr.hasNext ();)
            if (c.contains (itr.next ()))
                itr.remove ();
        // True when anything was removed, for example when size goes from 5 to 3.
        return size () < size;
    }

    public boolean retainAll (Collection c)
    {
        int size = size ();
        for (Iterator itr = iterator (); itr.hasNext ();)
            if (!c.contains (itr.next ()))
                itr.remove ();
        return size () < size;
    }

    public void clear ()
    {
        Proxies.makeDirty (this);
        // Stops tracking so the clear is not recorded element by element, then reports each
        // element before the superclass empties the list.
        if (_ct != null)
            _ct.stopTracking ();
        for (Iterator itr = super.iterator (); itr.hasNext ();)
            Proxies.removed (this, itr.next (), false);
        super.clear ();
    }

    public void addFirst (Object value)
    {
        // Goes through add(int, Object), so it is tracked only when the list is empty.
        add (0, value);
    }

    public void addLast (Object value)
    {
        add (value);
    }

    public Object removeFirst ()
    {
        return remove (0);
    }

    public Object removeLast ()
    {
        // On an empty list the index is -1, which LinkedList rejects with
        // IndexOutOfBoundsException.
        return remove (size () - 1);
    }

    /**
     * The list iterator of the linked list changes it directly, so each
     * change through it is reported here.
     */
    public ListIterator listIterator (int index)
    {
        final ListIterator itr = super.listIterator (index);
        return new ListIterator ()
        {
            // The element last returned by next or previous, which remove and set report.
            private Object _last = null;

            public boolean hasNext ()
            {
                return itr.hasNext ();
            }

            public Object next ()
            {
                return _last = itr.next ();
            }

            public boolean hasPrevious ()
            {
                return itr.hasPrevious ();
            }

            public Object previous ()
            {
                return _last = itr.previous ();
            }

            public int nextIndex ()
            {
                return itr.nextIndex ();
            }

            public int previousIndex ()
            {
                return itr.previousIndex ();
            }

            public void remove ()
            {
                Proxies.makeDirty (ProxyLinkedList.this);
                itr.remove ();
                // The element just removed is the one last returned, so it is recorded and
                // reported.
                if (_ct != null)
                    _ct.removed (_last);
                Proxies.removed (ProxyLinkedList.this, _last, false);
            }

            public void set (Object value)
            {
                Proxies.assertAllowedType (value, _elementType);
                Proxies.makeDirty (ProxyLinkedList.this);
                if (_ct != null)
                    _ct.stopTracking ();
                itr.set (value);
                // After a replace, _last holds the new value, so a second set reports the value it
                // replaces.
                if (_last != value)
                    Proxies.removed (ProxyLinkedList.this, _last, false);
                _last = value;
            }

            public void add (Object value)
            {
                Proxies.assertAllowedType (value, _elementType);
                Proxies.makeDirty (ProxyLinkedList.this);
                // An add through the iterator inserts at a position, so tracking stops.
                if (_ct != null)
                    _ct.stopTracking ();
                itr.add (value);
            }
        };
    }

    protected Object writeReplace ()
    {
        // Serialization writes a plain LinkedList copy.
        return copy (this);
    }
}
