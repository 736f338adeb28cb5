// Stand-in for serp.util.ReferenceMap (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map holding its keys and values by hard, weak or soft references. An
 * entry whose key or value is collected drops out of the map. Iteration
 * runs over a copy of the live entries; removing through it removes from
 * the map.
 */
public class ReferenceMap
    extends AbstractMap
{
    public static final int HARD = 0;
    public static final int WEAK = 1;
    public static final int SOFT = 2;

    private final Map _map;
    private final int _keyType;
    private final int _valueType;
    private final ReferenceQueue _queue = new ReferenceQueue ();

    public ReferenceMap (int keyType, int valueType)
    {
        this (new HashMap (), keyType, valueType);
    }

    /**
     * Keep the entries in the given map.
     */
    protected ReferenceMap (Map backing, int keyType, int valueType)
    {
        _map = backing;
        _keyType = keyType;
        _valueType = valueType;
    }

    /**
     * Called after an entry is dropped because its key or value was
     * collected; the key is null if it was collected itself.
     */
    protected void removedReference (Object key)
    {
    }

    public Object get (Object key)
    {
        purge ();
        return deref (_map.get (wrap (_keyType, key, KEY, null)));
    }

    public boolean containsKey (Object key)
    {
        purge ();
        Object k = wrap (_keyType, key, KEY, null);
        return _map.containsKey (k) && !cleared (_map.get (k));
    }

    public Object put (Object key, Object value)
    {
        purge ();
        Object k = wrap (_keyType, key, KEY, _queue);
        Object old = _map.remove (k);
        _map.put (k, wrap (_valueType, value, k, _queue));
        return deref (old);
    }

    public Object remove (Object key)
    {
        purge ();
        return deref (_map.remove (wrap (_keyType, key, KEY, null)));
    }

    public void clear ()
    {
        _map.clear ();
    }

    public int size ()
    {
        purge ();
        return _map.size ();
    }

    public Set entrySet ()
    {
        return new AbstractSet ()
        {
            public int size ()
            {
                return ReferenceMap.this.size ();
            }

            public Iterator iterator ()
            {
                return liveEntries ();
            }
        };
    }

    private Iterator liveEntries ()
    {
        purge ();
        List entries = new ArrayList (_map.size ());
        for (Iterator itr = _map.entrySet ().iterator (); itr.hasNext ();)
        {
            Map.Entry e = (Map.Entry) itr.next ();
            if (!cleared (e.getKey ()) && !cleared (e.getValue ()))
                entries.add (new SimpleEntry (deref (e.getKey ()),
                    deref (e.getValue ())));
        }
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
                return _last;
            }

            public void remove ()
            {
                if (_last == null)
                    throw new IllegalStateException ();
                ReferenceMap.this.remove (_last.getKey ());
                _last = null;
            }
        };
    }

    /**
     * Drop the entries whose references were cleared.
     */
    private void purge ()
    {
        Ref ref;
        while ((ref = (Ref) _queue.poll ()) != null)
        {
            Object key = (ref.owner () == KEY) ? ref : ref.owner ();
            boolean stored = (key == ref) ? _map.containsKey (key)
                : _map.get (key) == ref;
            if (stored)
            {
                _map.remove (key);
                removedReference (deref (key));
            }
        }
    }

    /**
     * The object to store for the given key or value: itself if held
     * hard, else a reference to it. The owner of a value's reference is
     * the stored key; that of a key's reference is {@link #KEY}.
     */
    private static Object wrap (int type, Object obj, Object owner,
        ReferenceQueue queue)
    {
        if (type == HARD || obj == null)
            return obj;
        if (type == WEAK)
            return new Weak (obj, owner, queue);
        return new Soft (obj, owner, queue);
    }

    private static Object deref (Object obj)
    {
        return (obj instanceof Ref) ? ((Reference) obj).get () : obj;
    }

    private static boolean cleared (Object obj)
    {
        return (obj instanceof Ref) && ((Reference) obj).get () == null;
    }

    /**
     * True if the references are the same or their live referents equal.
     */
    private static boolean same (Reference ref, Object other)
    {
        if (ref == other)
            return true;
        Object obj = ref.get ();
        return obj != null && other instanceof Ref
            && obj.equals (((Reference) other).get ());
    }

    private static final Object KEY = new Object ();

    /**
     * A reference of the map, which can serve as a key: its hash and
     * equality are those of its referent.
     */
    private interface Ref
    {
        Object owner ();
    }

    private static class Weak
        extends WeakReference
        implements Ref
    {
        private final Object _owner;
        private final int _hash;

        Weak (Object obj, Object owner, ReferenceQueue queue)
        {
            super (obj, queue);
            _owner = owner;
            _hash = obj.hashCode ();
        }

        public Object owner ()
        {
            return _owner;
        }

        public int hashCode ()
        {
            return _hash;
        }

        public boolean equals (Object other)
        {
            return same (this, other);
        }
    }

    private static class Soft
        extends SoftReference
        implements Ref
    {
        private final Object _owner;
        private final int _hash;

        Soft (Object obj, Object owner, ReferenceQueue queue)
        {
            super (obj, queue);
            _owner = owner;
            _hash = obj.hashCode ();
        }

        public Object owner ()
        {
            return _owner;
        }

        public int hashCode ()
        {
            return _hash;
        }

        public boolean equals (Object other)
        {
            return same (this, other);
        }
    }
}
