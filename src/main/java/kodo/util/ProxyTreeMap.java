/*
 * A TreeMap that checks keys and values against the allowed types and reports each mutation to its
 * owner through Proxies.makeDirty. With tracking on, a MapChangeTracker records added, changed and
 * removed keys. Keys and values that leave the map are passed to Proxies.removed. The map is
 * ordered by the comparator given at construction, which copy keeps. The key, entry and value
 * views come from Proxies.mapView.
 */
package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;

import kodo.runtime.KodoStateManager;

/**
 * Proxy implementation of {@link TreeMap}. Changes through its key, entry and
 * value views are tracked too, except an entry's setValue.
 */
public class ProxyTreeMap
    extends TreeMap
    implements Proxy
{
    private Class _keyType = null;
    private Class _valueType = null;
    /**
     * Null without tracking; each tracker call below checks it.
     */
    private MapChangeTracker _ct = null;
    private KodoStateManager _sm = null;
    private int _field = -1;

    public ProxyTreeMap ()
    {
    }

    public ProxyTreeMap (Class keyType, Class valueType, Comparator comp,
        boolean trackChanges)
    {
        // A null comparator means the keys' natural ordering.
        super (comp);
        _keyType = keyType;
        _valueType = valueType;
        if (trackChanges)
            _ct = new MapChangeTracker (this);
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
        // The copy is built with the same comparator, so it keeps the order; it is a plain TreeMap
        // with no owner.
        TreeMap copy = new TreeMap (comparator ());
        copy.putAll ((Map) orig);
        return copy;
    }

    public Object put (Object key, Object value)
    {
        Proxies.assertAllowedType (key, _keyType);
        Proxies.assertAllowedType (value, _valueType);
        Proxies.makeDirty (this);
        // Presence is tested before the put, since afterwards the key is always there. Equality
        // here follows the comparator.
        boolean had = containsKey (key);
        Object old = super.put (key, value);
        if (_ct != null)
        {
            // An existing key counts as changed and a new one as added.
            if (had)
                _ct.changed (key);
            else
                _ct.added (key);
        }
        // A replaced value is reported only if it is a different object.
        if (had && old != value)
            Proxies.removed (this, old, false);
        return old;
    }

    public void putAll (Map map)
    {
        Map.Entry entry;
        for (Iterator itr = map.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            // Each entry goes through put, so it is checked and tracked one by one.
            put (entry.getKey (), entry.getValue ());
        }
    }

    public Object remove (Object key)
    {
        // An absent key returns null and leaves the owner clean.
        if (!containsKey (key))
            return null;
        Proxies.makeDirty (this);
        Object old = super.remove (key);
        if (_ct != null)
            _ct.removed (key);
        // The key is reported with true and its value with false.
        Proxies.removed (this, key, true);
        Proxies.removed (this, old, false);
        return old;
    }

    public void clear ()
    {
        Proxies.makeDirty (this);
        // Tracking stops before the entries go, so the clear is not recorded per key.
        if (_ct != null)
            _ct.stopTracking ();
        Map.Entry entry;
        // Walks the superclass entry set, not the proxied view.
        for (Iterator itr = super.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            Proxies.removed (this, entry.getKey (), true);
            Proxies.removed (this, entry.getValue (), false);
        }
        super.clear ();
    }

    public Set keySet ()
    {
        return Proxies.mapView (this, super.entrySet (), Proxies.KEYS);
    }

    public Set entrySet ()
    {
        return Proxies.mapView (this, super.entrySet (), Proxies.ENTRIES);
    }

    public Collection values ()
    {
        // All three views wrap the superclass entry set; the constant tells Proxies.mapView what
        // to expose.
        return Proxies.mapView (this, super.entrySet (), Proxies.VALUES);
    }

    protected Object writeReplace ()
    {
        // Serialization writes a plain TreeMap copy with the same comparator.
        return copy (this);
    }
}
