/*
 * Lifecycle state for a persistent copy outside any transaction. Entering it clears the dirty flag
 * and saved values and proxies the fields. makeTransactional and any write move it to ECOPY,
 * makeTransient to TRANSIENT, and delete calls preDelete and moves it to EDELETED.
 */
package kodo.runtime;

/**
 * State for nontransactional persistent copies, as a commit or rollback
 * that keeps values leaves them.
 */
class ENonTransState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        context.setDirty (false);
        context.clearSavedFields ();
        context.proxyFields ();
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        context.preDelete ();
        return EDELETED;
    }

    JDOState makeTransactional (StateManagerImpl context)
    {
        return ECOPY;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return TRANSIENT;
    }

    JDOState beforeWrite (StateManagerImpl context, int field, boolean mutate)
    {
        return ECOPY;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context, int field,
        boolean mutate)
    {
        return ECOPY;
    }

    boolean isPersistent ()
    {
        return true;
    }
}
