package kodo.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.belridex.util.Closeable;

import kodo.runtime.KodoStateManager;

/**
 * A large result set map: it holds no entries, but asks the store through
 * the hooks on each access. The keys put or removed since the last write
 * are kept in its change tracker, which the owner restarts once it has
 * written them, and the values put are kept here.
 */
public abstract class AbstractLRSProxyMap
    extends AbstractMap
    implements Proxy
{
    private final Class _keyType;
    private final Class _valueType;
    private final MapChangeTracker _ct;
    /**
     * The tracker records only keys, so the values put since the last write are kept here and read
     * before the store.
     */
    private final Map _puts = new HashMap ();
    private KodoStateManager _sm = null;
    private int _field = -1;

    public AbstractLRSProxyMap (Class keyType, Class valueType)
    {
        _keyType = keyType;
        _valueType = valueType;
        _ct = new MapChangeTracker (this);
        // With no entries held, the tracker's lists and _puts are the only record of changes.
        _ct.setAutoOff (false);
    }

    /**
     * The number of entries in the store.
     */
    protected abstract int count ();

    /**
     * Whether the store holds the given key.
     */
    protected abstract boolean hasKey (Object key);

    /**
     * The stored keys of the given value.
     */
    protected abstract Collection keys (Object value);

    /**
     * The stored value of the given key.
     */
    protected abstract Object value (Object key);

    /**
     * The stored entries, as {@link Map.Entry} objects; a {@link Closeable}
     * result is closed once read to the end.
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
        return new HashMap ((Map) orig);
    }

    public int size ()
    {
        // Replaced keys are recorded as changed, not added, so they are not counted twice; 5
        // stored, 2 new keys and 1 removed gives 6.
        return count () + _ct.getAdded ().size () - _ct.getRemoved ().size ();
    }

    public boolean containsKey (Object key)
    {
        // A put key wins over both the store and the removed list.
        if (_puts.containsKey (key))
            return true;
        return !_ct.getRemoved ().contains (key) && hasKey (key);
    }

    public boolean containsValue (Object val)
    {
        if (_puts.containsValue (val))
            return true;
        for (Iterator itr = keys (val).iterator (); itr.hasNext ();)
        {
            Object key = itr.next ();
            // A stored key of the value counts only if it has not been replaced by a put or
            // removed.
            if (!_puts.containsKey (key) && !_ct.getRemoved ().contains (key))
                return true;
        }
        return false;
    }

    public Object get (Object key)
    {
        if (_puts.containsKey (key))
            return _puts.get (key);
        // A removed key reads as null, just like a missing one.
        return (_ct.getRemoved ().contains (key)) ? null : value (key);
    }

    public Object put (Object key, Object val)
    {
        Proxies.assertAllowedType (key, _keyType);
        Proxies.assertAllowedType (val, _valueType);
        boolean had = containsKey (key);
        // The old value is read before the put overwrites it, so it can be returned and reported.
        Object old = (had) ? get (key) : null;
        Proxies.makeDirty (this);
        _puts.put (key, val);
        if (had)
            tracker ().changed (key);
        else
            tracker ().added (key);
        // Identity compare: an equal but distinct old value is still reported as removed.
        if (old != val)
            Proxies.removed (this, old, false);
        return old;
    }

    public Object remove (Object key)
    {
        if (!containsKey (key))
            return null;
        Object old = get (key);
        Proxies.makeDirty (this);
        // Dropped from _puts so the removed list then hides the stored entry.
        _puts.remove (key);
        tracker ().removed (key);
        // The key is reported as a key and the old value as a value.
        Proxies.removed (this, key, true);
        Proxies.removed (this, old, false);
        return old;
    }

    /**
     * The stored entries less the removed and replaced ones, then the
     * entries put.
     */
    public Set entrySet ()
    {
        return new AbstractSet ()
        {
            public int size ()
            {
                return AbstractLRSProxyMap.this.size ();
            }

            public Iterator iterator ()
            {
                return new EntryIterator ();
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

    /**
     * Iterator over the stored entries not removed or replaced, then over
     * the entries put.
     */
    private class EntryIterator
        implements Iterator
    {
        /**
         * Each iterator opens its own store iterator when it is created.
         */
        private final Iterator _stored = itr ();
        /**
         * A snapshot of the entries put, so puts during iteration do not disturb it.
         */
        private final Iterator _put = new ArrayList (_puts.entrySet ()).
            iterator ();
        private Map.Entry _next = null;
        private boolean _done = false;
        private Object _last = null;

        public boolean hasNext ()
        {
            while (_next == null && !_done)
            {
                if (!_stored.hasNext ())
                {
                    _done = true;
                    if (_stored instanceof Closeable)
                        ((Closeable) _stored).close ();
                }
                else
                {
                    Map.Entry entry = (Map.Entry) _stored.next ();
                    // A stored entry whose key was put is skipped; the put entry is returned later
                    // instead.
                    if (!_puts.containsKey (entry.getKey ())
                        && !_ct.getRemoved ().contains (entry.getKey ()))
                        _next = entry;
                }
            }
            if (_next == null && _put.hasNext ())
                _next = (Map.Entry) _put.next ();
            // Entries are never null, so a null _next means the iteration is over.
            return _next != null;
        }

        public Object next ()
        {
            if (!hasNext ())
                throw new NoSuchElementException ();
            Map.Entry entry = _next;
            _next = null;
            _last = entry.getKey ();
            return entry;
        }

        public void remove ()
        {
            // Goes through the map's remove, so the owner is dirtied and the key tracked.
            AbstractLRSProxyMap.this.remove (_last);
        }
    }
}
