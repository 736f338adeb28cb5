// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

import java.util.Collection;

/**
 * The application's handle on persistent instances, queries and the transaction.
 */
public interface PersistenceManager
{
    /** Whether this manager is closed. */
    public boolean isClosed ();

    /** Close this manager and release its resources. */
    public void close ();

    /** The transaction of this manager. */
    public Transaction currentTransaction ();

    /** Mark the instance(s) no longer needed in the cache. */
    public void evict (Object pc);

    public void evictAll (Object[] pcs);

    public void evictAll (Collection pcs);

    public void evictAll ();

    /** Reload the state of the instance(s) from the datastore. */
    public void refresh (Object pc);

    public void refreshAll (Object[] pcs);

    public void refreshAll (Collection pcs);

    public void refreshAll ();

    /** Create a query, empty or from its parts. */
    public Query newQuery ();

    public Query newQuery (Object compiled);

    public Query newQuery (String language, Object query);

    public Query newQuery (Class cls);

    public Query newQuery (Extent cln);

    public Query newQuery (Class cls, Collection cln);

    public Query newQuery (Class cls, String filter);

    public Query newQuery (Class cls, Collection cln, String filter);

    public Query newQuery (Extent cln, String filter);

    /** The extent of the class, and optionally its subclasses. */
    public Extent getExtent (Class cls, boolean subclasses);

    /** The instance with the given id, optionally checked against the datastore. */
    public Object getObjectById (Object oid, boolean validate);

    /** The identity of the instance. */
    public Object getObjectId (Object pc);

    /** The identity of the instance as changed in the current transaction. */
    public Object getTransactionalObjectId (Object pc);

    /** An application identity instance of the class, parsed from the string. */
    public Object newObjectIdInstance (Class cls, String str);

    /** Make the instance(s) persistent. */
    public void makePersistent (Object pc);

    public void makePersistentAll (Object[] pcs);

    public void makePersistentAll (Collection pcs);

    /** Delete the instance(s) from the datastore. */
    public void deletePersistent (Object pc);

    public void deletePersistentAll (Object[] pcs);

    public void deletePersistentAll (Collection pcs);

    /** Detach the instance(s) from this manager. */
    public void makeTransient (Object pc);

    public void makeTransientAll (Object[] pcs);

    public void makeTransientAll (Collection pcs);

    /** Make the instance(s) take part in the transaction. */
    public void makeTransactional (Object pc);

    public void makeTransactionalAll (Object[] pcs);

    public void makeTransactionalAll (Collection pcs);

    /** Take the instance(s) out of the transaction. */
    public void makeNontransactional (Object pc);

    public void makeNontransactionalAll (Object[] pcs);

    public void makeNontransactionalAll (Collection pcs);

    /** Load the fields of the instance(s). */
    public void retrieve (Object pc);

    public void retrieveAll (Collection pcs);

    public void retrieveAll (Object[] pcs);

    public void retrieveAll (Collection pcs, boolean dfgOnly);

    public void retrieveAll (Object[] pcs, boolean dfgOnly);

    /** An object the application keeps with this manager. */
    public void setUserObject (Object obj);

    public Object getUserObject ();

    /** The factory that made this manager. */
    public PersistenceManagerFactory getPersistenceManagerFactory ();

    /** The identity class of the persistence-capable class. */
    public Class getObjectIdClass (Class cls);

    /** Whether several threads use this manager. */
    public void setMultithreaded (boolean multithreaded);

    public boolean getMultithreaded ();

    /** Whether queries may ignore changes in the cache. */
    public void setIgnoreCache (boolean ignoreCache);

    public boolean getIgnoreCache ();
}
