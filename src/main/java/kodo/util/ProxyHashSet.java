/*
 * Extends HashSet so that each add or remove marks the owner dirty through Proxies and feeds the
 * optional change tracker. Removals are also reported through Proxies.removed. The owning state
 * manager and field index are set afterwards through setOwner. newInstance makes fresh proxies
 * with a given element type and tracking choice, and serialization writes a plain HashSet copy.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import kodo.runtime.KodoStateManager;

/**
 * Proxy implementation of {@link HashSet}.
 *
 */
public class ProxyHashSet
    extends HashSet
    implements ProxyCollection {

    private Class _elementType = null;
    private CollectionChangeTracker _ct = null;
    private KodoStateManager _sm = null;
    private int _field = -1;

    /**
     * Leaves the element type and tracker null.
     */
    public ProxyHashSet() {
        super();
    }

    public ProxyHashSet(Class elementType, boolean trackChanges) {
        _elementType = elementType;
        if (trackChanges)
            _ct = new CollectionChangeTracker(this, false);
    }

    public void setOwner(KodoStateManager sm, int field) {
        _sm = sm;
        _field = field;
    }

    public KodoStateManager getOwner() {
        return _sm;
    }

    public int getOwnerField() {
        return _field;
    }

    public ChangeTracker getChangeTracker() {
        return _ct;
    }

    public Object copy(Object orig) {
        return new HashSet((Collection) orig);
    }

    public ProxyCollection newInstance(Class elementType, Comparator typeComp,
        boolean trackChanges) {
        return new ProxyHashSet(elementType, trackChanges);
    }

    public boolean add(Object value) {
        // The type check and dirty marking run before the add, so the owner is marked dirty even
        // when the value is already present.
        Proxies.assertAllowedType(value, _elementType);
        Proxies.makeDirty(this);
        if (super.add(value)) {
            // The tracker hears only about values that actually entered the set.
            if (_ct != null)
                _ct.added(value);
            return true;
        }
        return false;
    }

    public boolean addAll(Collection values) {
        boolean added = false;
        // Goes through add so each value is checked; add comes first in the or-expression, so it
        // runs for every value even after one succeeds.
        for (Iterator itr = values.iterator(); itr.hasNext();)
            added = add(itr.next()) || added;
        return added;
    }

    public void clear() {
        Proxies.makeDirty(this);
        // Tracking stops instead of recording each removal, and every element is still passed to
        // Proxies.removed before super.clear().
        if (_ct != null)
            _ct.stopTracking();

        // report each current element as removed before clearing
        for (Iterator itr = super.iterator(); itr.hasNext();)
            Proxies.removed(this, itr.next(), false);

        super.clear();
    }

    public Iterator iterator() {
        return Proxies.iterator(this, super.iterator());
    }

    public boolean remove(Object o) {
        Proxies.makeDirty(this);
        if (super.remove(o)) {
            if (_ct != null)
                _ct.removed(o);
            Proxies.removed(this, o, false);
            return true;
        }
        return false;
    }

    public boolean removeAll(Collection c) {
        boolean removed = false;
        for (Iterator itr = c.iterator(); itr.hasNext();)
            removed = remove(itr.next()) || removed;
        return removed;
    }

    public boolean retainAll(Collection c) {
        int size = size();
        // Removes through this class's wrapped iterator rather than super.iterator(), and reports
        // true only if the size shrank.
        for (Iterator itr = iterator(); itr.hasNext();)
            if (!c.contains(itr.next()))
                itr.remove();
        return (size() < size);
    }

    protected Object writeReplace()
        throws ObjectStreamException {
        // Writes a plain HashSet copy, so the owner, tracker and element type are not serialized.
        return copy(this);
    }
}
