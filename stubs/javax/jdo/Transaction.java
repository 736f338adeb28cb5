// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

import javax.transaction.Synchronization;

/**
 * The transaction of a persistence manager, with its options.
 */
public interface Transaction
{
    public void begin ();

    public void commit ();

    public void rollback ();

    /** Whether a transaction is under way. */
    public boolean isActive ();

    public void setNontransactionalRead (boolean flag);

    public boolean getNontransactionalRead ();

    public void setNontransactionalWrite (boolean flag);

    public boolean getNontransactionalWrite ();

    public void setRetainValues (boolean flag);

    public boolean getRetainValues ();

    public void setRestoreValues (boolean flag);

    public boolean getRestoreValues ();

    public void setOptimistic (boolean flag);

    public boolean getOptimistic ();

    /** The object told before and after completion. */
    public void setSynchronization (Synchronization sync);

    public Synchronization getSynchronization ();

    public PersistenceManager getPersistenceManager ();
}
