/*
 * Records which map keys were added, removed or changed while tracking is on, keeping them in hash
 * sets created on first use. Each notification first cancels against earlier ones before being
 * recorded. With auto-off set, once the recorded entries reach the map's current size, the tracker
 * stops tracking instead of recording. startTracking and stopTracking both clear the sets;
 * stopTracking also zeroes the sequence.
 */
package kodo.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Change tracker for map proxies.
 *
 */
public class MapChangeTracker
    implements ChangeTracker {

    private final Map _map;

    private boolean _autoOff = true;
    private Collection _add = null;
    private Collection _rem = null;
    private Collection _change = null;
    private boolean _track = false;
    private int _seq = 0;

    /**
     * Construct the tracker specifying the proxied map.
     */
    public MapChangeTracker(Map map) {
        _map = map;
    }

    /**
     * Return whether to turn tracking off when the number of changes
     * equals the size of the backing map.
     */
    public boolean getAutoOff() {
        return _autoOff;
    }

    /**
     * Set whether to turn tracking off when the number of changes
     * equals the size of the backing map.
     */
    public void setAutoOff(boolean autoOff) {
        _autoOff = autoOff;
    }

    public boolean isTracking() {
        return _track;
    }

    public void startTracking() {
        _track = true;
        // Seeds the sequence from the map size only when it is zero, so a value given to
        // setNextSequence survives a restart.
        if (_seq == 0)
            _seq = _map.size();
        reset();
    }

    public void stopTracking() {
        _track = false;
        _seq = 0;
        reset();
    }

    /**
     * Clear out change collections.
     */
    private void reset() {
        if (_add != null)
            _add.clear();
        if (_rem != null)
            _rem.clear();
        if (_change != null)
            _change.clear();
    }

    public Collection getAdded() {
        // Returns the live set, so later notifications or a reset change what the caller holds.
        return (_add == null) ? Collections.EMPTY_LIST : _add;
    }

    public Collection getRemoved() {
        return (_rem == null) ? Collections.EMPTY_LIST : _rem;
    }

    public Collection getChanged() {
        return (_change == null) ? Collections.EMPTY_LIST : _change;
    }

    public void added(Object key) {
        if (!_track)
            return;

        // A key removed and then re-added counts as changed: remove k then add k leaves _rem empty
        // and _change holding k.
        if (_rem != null && _rem.remove(key)) {
            if (_change == null)
                _change = new HashSet();
            _change.add(key);
        } else if (_autoOff && getAdded().size() + getChanged().size()
            + getRemoved().size() >= _map.size())
            stopTracking();
        else {
            if (_add == null)
                _add = new HashSet();
            _add.add(key);
        }
    }

    public void removed(Object key) {
        if (!_track)
            return;

        // A removed key can no longer be a change.
        if (_change != null)
            _change.remove(key);

        // Removing a key that was added during tracking cancels the add and records nothing.
        // Example with auto-off: a map of size 3 with 3 recorded entries stops tracking rather
        // than recording.
        if (_add == null || !_add.remove(key)) {
            if (_autoOff && getAdded().size() + getChanged().size()
                + getRemoved().size() >= _map.size())
                stopTracking();
            else {
                if (_rem == null)
                    _rem = new HashSet();
                _rem.add(key);
            }
        }
    }

    public void changed(Object key) {
        if (!_track)
            return;

        // A key already recorded as added or changed needs no further entry.
        if ((_change != null && _change.contains(key))
            || (_add != null && _add.contains(key)))
            return;

        if (_autoOff && getAdded().size() + getChanged().size()
            + getRemoved().size() >= _map.size())
            stopTracking();
        else {
            if (_change == null)
                _change = new HashSet();
            _change.add(key);
        }
    }

    public int getNextSequence() {
        return _seq;
    }

    public void setNextSequence(int seq) {
        _seq = seq;
    }
}
