package kodo.runtime;

import java.util.Collection;

import javax.jdo.PersistenceManager;

import kodo.conf.JDOConfiguration;
import kodo.event.TransactionListener;

/**
 * Back end extensions to the JDO PersistenceManager.
 */
public interface KodoPersistenceManager
    extends PersistenceManager
{
    /**
     * This is the configuration the manager was created with, and it is the source of the metadata
     * repository.
     */
    public JDOConfiguration getConfiguration ();

    /**
     * The loader for persistent classes and application identity types.
     */
    public ClassLoader getClassLoader ();

    public String getConnectionUserName ();

    public String getConnectionPassword ();

    /**
     * 0 connects on demand, 1 per transaction, 2 for the life of the manager.
     */
    public int getConnectionRetainMode ();

    /**
     * True if transactions follow the managed (JTA) transaction.
     */
    public boolean isManaged ();

    /**
     * The fetch settings of this manager; changes affect later loads.
     */
    public FetchConfiguration getFetchConfiguration ();

    /**
     * Return the object with the given oid, loaded with the given fetch
     * settings; edata is passed on to the store manager.
     *
     * @throws kodo.util.ObjectNotFoundException if there is no such object
     */
    public Object getObjectById (Object oid, FetchConfiguration fetch,
        Object edata);

    /**
     * Return the object with the given oid if it is cached, else null;
     * never goes to the data store.
     */
    public Object getCachedObjectById (Object oid);

    /**
     * Return the state manager of the cached object with the given oid, or
     * null if none is managed.
     */
    public KodoStateManager getState (Object oid);

    /**
     * Return the store manager; if innermost, unwrap any delegating
     * store managers.
     */
    public StoreManager getStoreManager (boolean innermost);

    /**
     * Lock this manager when multithreaded.
     */
    public void lock ();

    /**
     * Releases the lock taken by lock. Call it in a finally block, so that an exception cannot
     * leave the manager locked.
     */
    public void unlock ();

    /**
     * Return a state manager for the embedded instance held in the given
     * field of the owner; a null pc gets a new instance.
     */
    public KodoStateManager makeEmbedded (Object pc, KodoStateManager owner,
        int field);

    /**
     * Write pending changes of the active transaction to the data store.
     */
    public void flush ();

    /**
     * The listener is told of transaction events of this manager.
     */
    public void registerListener (TransactionListener listener);

    public boolean removeListener (TransactionListener listener);

    /**
     * Return an unmanaged copy of the given instance and the objects it
     * reaches through the fetch groups.
     */
    public Object detach (Object pc);

    /**
     * This is the collection form of detach; each element is detached as detach does it.
     */
    public Collection detachAll (Collection pcs);

    /**
     * Apply the changes of a detached instance to its managed object and
     * return that object.
     */
    public Object attach (Object pc);

    /**
     * This is the collection form of attach, and it returns the managed objects.
     */
    public Collection attachAll (Collection pcs);
}
