package kodo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * A straightforward <code>ChangeTracker</code> that simply tracks added
 * and removed elements.
 */
public class CollectionChangeTracker
    implements ChangeTracker {

    private final Collection _coll;
    private final boolean _dups;
    private boolean _autoOff = true;

    private Collection _add = null;
    private Collection _rem = null;
    private boolean _track = false;
    private int _seq = 0;

    /**
     * Constructor.
     *
     * @param coll the collection to associate with this tracker
     * @param dups whether duplicates should be taken into account
     */
    public CollectionChangeTracker(Collection coll, boolean dups) {
        _coll = coll;
        _dups = dups;
    }

    /**
     * Whether tracking will turn off automatically if the net changes to a
     * collection reaches the size of the collection.
     */
    public boolean getAutoOff() {
        return _autoOff;
    }

    /**
     * Whether tracking will turn off automatically if the net changes to a
     * collection reaches the size of the collection.
     */
    public void setAutoOff(boolean autoOff) {
        _autoOff = autoOff;
    }

    public boolean isTracking() {
        return _track;
    }

    public void startTracking() {
        // The sequence is taken from the collection size only on the first start; stopTracking
        // resets it to 0.
        _track = true;
        if (_seq == 0)
            _seq = _coll.size();
        reset();
    }

    public void stopTracking() {
        _track = false;
        _seq = 0;
        reset();
    }

    /**
     * Reset our past-changes memory.
     */
    private void reset()
    {
        if (_add != null)
            _add.clear();
        if (_rem != null)
            _rem.clear();
    }

    public Collection getAdded() {
        return (_add == null) ? Collections.EMPTY_LIST : _add;
    }

    public Collection getRemoved() {
        return (_rem == null) ? Collections.EMPTY_LIST : _rem;
    }

    public Collection getChanged() {
        return Collections.EMPTY_LIST;
    }

    public void added(Object val) {
        if (!_track)
            return;

        // rem.add(val) immediately followed by add.remove(val) should
        // result in a no-op; add.add(val) immediately followed by
        // rem.remove(val) should result in a no-op
        if (_rem == null || !_rem.remove(val)) {
            // if we've added so many objects that the change count
            // approaches the size of our collection, then stop tracking;
            // this could be inaccurate for repeated adds or for added objects
            // that are already in the collection
            if (_autoOff && getAdded().size() + getRemoved().size()
                >= _coll.size()) {
                stopTracking();
            } else {
                if (_add == null) {
                    // With duplicates allowed, additions are kept in a list so repeats count;
                    // otherwise a set collapses them.
                    if (_dups)
                        _add = new ArrayList();
                    else
                        _add = new HashSet();
                }
                _add.add(val);
            }
        }
    }

    public void removed(Object val) {
        if (!_track)
            return;

        // with duplicates allowed, removing a value that is still in the
        // collection can't be tracked accurately, so stop tracking
        if (_dups && _autoOff && _coll.contains(val)) {
            stopTracking();
        } else if (_add == null || !_add.remove(val)) {
            // if we've removed so many objects that the change count
            // approaches the size of our collection, then stop tracking;
            // this could be inaccurate for repeated remove or if you remove
            // elements that aren't in the collection
            if (_autoOff && getRemoved().size() + getAdded().size()
                >= _coll.size()) {
                stopTracking();
            } else {
                if (_rem == null)
                    _rem = new HashSet();
                _rem.add(val);
            }
        }
    }

    public void changed(Object val) {
        // Element changes are not tracked by this class, so any call is treated as an internal
        // error.
        throw new FatalInternalException();
    }

    public int getNextSequence() {
        return _seq;
    }

    public void setNextSequence(int seq) {
        _seq = seq;
    }
}
