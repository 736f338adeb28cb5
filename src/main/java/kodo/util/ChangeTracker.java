package kodo.util;

import java.util.Collection;

/**
 * Records the net additions, removals and changes made to a proxied
 * collection or map, and the next value of its order sequence.
 */
public interface ChangeTracker
{
    public boolean isTracking ();

    /**
     * Forget past changes and record from now on.
     */
    public void startTracking ();

    /**
     * Stop recording; the whole value must then be written.
     */
    public void stopTracking ();

    public Collection getAdded ();

    public Collection getRemoved ();

    public Collection getChanged ();

    /**
     * Takes an element, or a map key.
     */
    public void added (Object val);

    public void removed (Object val);

    /**
     * Takes a map key whose value was replaced; it is not counted as added.
     */
    public void changed (Object key);

    /**
     * The next sequence (order column) value to use.
     */
    public int getNextSequence ();

    public void setNextSequence (int seq);
}
