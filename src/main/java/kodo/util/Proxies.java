package kodo.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Static helpers shared by the second-class object proxies.
 */
public final class Proxies
{
    private static final Localizer _loc = Localizer.forPackage
        (Proxies.class);

    private Proxies ()
    {
    }

    /**
     * Throw a {@link UserException} if <code>value</code> is not null and
     * not of the allowed type; a null type allows anything.
     */
    public static void assertAllowedType (Object value, Class allowed)
    {
        // Null values always pass, whatever the allowed type.
        if (value != null && allowed != null && !allowed.isInstance (value))
            throw new UserException (_loc.get ("bad-elem-type",
                allowed.getName (), value.getClass ().getName ()), value);
    }

    /**
     * Mark the proxy's field dirty in its owner, if it has one.
     */
    public static void makeDirty (Proxy proxy)
    {
        KodoStateManager sm = proxy.getOwner ();
        // Changes to an unowned proxy are not reported.
        if (sm != null)
            sm.makeDirty (proxy.getOwnerField ());
    }

    /**
     * Tell the owner that a value (or a map key when <code>key</code>) left
     * the proxy, so that it can delete dependents.
     */
    public static void removed (Proxy proxy, Object removed, boolean key)
    {
        KodoStateManager sm = proxy.getOwner ();
        // Null values are never reported, as there is nothing to delete.
        if (sm != null && removed != null)
            sm.removed (proxy.getOwnerField (), removed, key);
    }

    /**
     * Wrap <code>itr</code> so that a removal through it dirties the owner
     * and is tracked.
     */
    public static Iterator iterator (final Proxy proxy, final Iterator itr)
    {
        return new Iterator ()
        {
            private Object _last = null;

            public boolean hasNext ()
            {
                return itr.hasNext ();
            }

            public Object next ()
            {
                _last = itr.next ();
                return _last;
            }

            public void remove ()
            {
                // The owner is dirtied before the removal; if itr.remove throws, the owner stays
                // dirty but nothing is tracked or reported.
                makeDirty (proxy);
                itr.remove ();
                // Proxies without a tracker skip tracking but still tell the owner.
                if (proxy.getChangeTracker () != null)
                    proxy.getChangeTracker ().removed (_last);
                removed (proxy, _last, false);
            }
        };
    }

    /**
     * Whether the proxy belongs to the given field of the given owner.
     */
    public static boolean isOwner (Proxy proxy, KodoStateManager sm,
        int field)
    {
        // Owners are compared by identity.
        return proxy.getOwner () == sm && proxy.getOwnerField () == field;
    }

    /**
     * Modes for mapView: what its iterator returns for each entry.
     */
    static final int KEYS = 0;
    static final int ENTRIES = 1;
    static final int VALUES = 2;

    /**
     * A view of the keys, entries or values of a map proxy over the given
     * entries of its map; a removal through it dirties the owner and is
     * tracked.
     */
    static Set mapView (final Proxy proxy, final Set entries, final int mode)
    {
        return new AbstractSet ()
        {
            public int size ()
            {
                return entries.size ();
            }

            public boolean contains (Object o)
            {
                // Keys use the map's own lookup; entries and values scan the whole set.
                return (mode == KEYS) ? ((Map) proxy).containsKey (o)
                    : super.contains (o);
            }

            public Iterator iterator ()
            {
                final Iterator itr = entries.iterator ();
                return new Iterator ()
                {
                    private Map.Entry _last = null;

                    public boolean hasNext ()
                    {
                        return itr.hasNext ();
                    }

                    public Object next ()
                    {
                        _last = (Map.Entry) itr.next ();
                        if (mode == KEYS)
                            return _last.getKey ();
                        return (mode == VALUES) ? _last.getValue () : _last;
                    }

                    public void remove ()
                    {
                        // Key and value are read before the entry leaves the backing set.
                        Object key = _last.getKey ();
                        Object val = _last.getValue ();
                        makeDirty (proxy);
                        itr.remove ();
                        if (proxy.getChangeTracker () != null)
                            proxy.getChangeTracker ().removed (key);
                        // The key is reported as a key, the value as a value, so the owner can
                        // delete dependents of both.
                        removed (proxy, key, true);
                        removed (proxy, val, false);
                    }
                };
            }
        };
    }
}
