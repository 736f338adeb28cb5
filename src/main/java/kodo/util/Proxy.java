package kodo.util;

import kodo.runtime.KodoStateManager;

/**
 * Proxied instances must implement this interface in addition to
 * the Collection interface appropriate for their type.
 */
public interface Proxy {

    /**
     * The owner for the instance.
     */
    public KodoStateManager getOwner();

    /**
     * The index of the field in the owning instance that this instance
     * operates on.
     */
    public int getOwnerField();

    /**
     * This object's change tracker, or null if none.
     */
    public ChangeTracker getChangeTracker();

    /**
     * Construct a new instance based on this instance.
     */
    public Object copy(Object orig);

    /**
     * Set the owner and owner field of this object.
     */
    public void setOwner(KodoStateManager owner, int field);
}
