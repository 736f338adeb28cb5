package kodo.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.NoSuchElementException;

import com.belridex.util.Closeable;

import kodo.runtime.KodoStateManager;

/**
 * A large result set collection: it holds no elements, but asks the store
 * through the hooks on each access, and keeps the changes made since the
 * last write in its change tracker, which the owner restarts once it has
 * written them.
 */
public abstract class AbstractLRSProxyCollection
    extends AbstractCollection
    implements Set, Proxy
{
    private final Class _elementType;
    private final boolean _ordered;
    private final CollectionChangeTracker _ct;
    private KodoStateManager _sm = null;
    private int _field = -1;

    /**
     * @param elementType the allowed element type, or null for any
     * @param ordered whether the collection is a list, which allows
     *   duplicates
     */
    public AbstractLRSProxyCollection (Class elementType, boolean ordered)
    {
        _elementType = elementType;
        _ordered = ordered;
        _ct = new CollectionChangeTracker (this, ordered);
        // The tracker's added and removed lists are the only record of changes, since the
        // collection holds no elements.
        _ct.setAutoOff (false);
    }

    /**
     * The number of elements in the store.
     */
    protected abstract int count ();

    /**
     * Whether the store holds the given element.
     */
    protected abstract boolean has (Object obj);

    /**
     * The elements in the store; a {@link Closeable} result is closed once
     * read to the end.
     */
    protected abstract Iterator itr ();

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
        return (_ordered) ? new ArrayList ((Collection) orig)
            : new HashSet ((Collection) orig);
    }

    public int size ()
    {
        // Stored count plus net changes; 10 stored, 2 added and 1 removed gives 11. This holds
        // only if added elements are not also stored and removed ones are.
        return count () + _ct.getAdded ().size () - _ct.getRemoved ().size ();
    }

    public boolean contains (Object obj)
    {
        if (_ct.getAdded ().contains (obj))
            return true;
        // Added is checked first, so an element removed and then added again counts as present.
        return !_ct.getRemoved ().contains (obj) && has (obj);
    }

    public boolean add (Object obj)
    {
        Proxies.assertAllowedType (obj, _elementType);
        // A set asks the store to reject duplicates; a list accepts any element, so add on a list
        // always returns true.
        if (!_ordered && contains (obj))
            return false;
        Proxies.makeDirty (this);
        tracker ().added (obj);
        return true;
    }

    public boolean remove (Object obj)
    {
        if (!contains (obj))
            return false;
        Proxies.makeDirty (this);
        tracker ().removed (obj);
        // The owner is told after the removal is tracked, so that it can delete dependents.
        Proxies.removed (this, obj, false);
        return true;
    }

    /**
     * The stored elements less the removed ones, then the added ones.
     */
    public Iterator iterator ()
    {
        final Iterator stored = itr ();
        // A snapshot of the added elements, so later adds do not disturb this iteration.
        final Iterator added = new ArrayList (_ct.getAdded ()).iterator ();
        return new Iterator ()
        {
            private Object _next = null;
            private boolean _ready = false;
            private boolean _done = false;
            private Object _last = null;

            public boolean hasNext ()
            {
                while (!_ready && !_done)
                {
                    if (!stored.hasNext ())
                    {
                        _done = true;
                        // The store iterator is closed only when read to the end; an iteration
                        // stopped early leaves it open.
                        if (stored instanceof Closeable)
                            ((Closeable) stored).close ();
                    }
                    else
                    {
                        _next = stored.next ();
                        // Stored elements removed since the last write are skipped.
                        _ready = !_ct.getRemoved ().contains (_next);
                    }
                }
                if (!_ready && added.hasNext ())
                {
                    _next = added.next ();
                    _ready = true;
                }
                return _ready;
            }

            public Object next ()
            {
                if (!hasNext ())
                    throw new NoSuchElementException ();
                _ready = false;
                _last = _next;
                return _last;
            }

            public void remove ()
            {
                // Goes through the collection's remove, so the owner is dirtied and the change
                // tracked; the store is not touched.
                AbstractLRSProxyCollection.this.remove (_last);
            }
        };
    }

    /**
     * The change tracker, started on the first change.
     */
    private ChangeTracker tracker ()
    {
        if (!_ct.isTracking ())
            _ct.startTracking ();
        return _ct;
    }
}
