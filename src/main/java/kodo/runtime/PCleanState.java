/*
 * Transactional clean state of an instance read in a datastore transaction. Commit, rollback and
 * evict return HOLLOW, which clears values on entry. The retaining commit and rollback and
 * makeNontransactional keep values in PNONTRANS. The first write moves it to PDIRTY, delete goes
 * through preDelete to PDELETED, and makeTransient to TRANSIENT. Entering the state leaves fields
 * untouched, since initialize is not overridden.
 */
package kodo.runtime;

/**
 * Persistent-clean state: read in a datastore transaction, unchanged.
 */
class PCleanState
    extends JDOState
{
    JDOState commit (StateManagerImpl context)
    {
        return HOLLOW;
    }

    JDOState commitRetain (StateManagerImpl context)
    {
        return PNONTRANS;
    }

    JDOState rollback (StateManagerImpl context)
    {
        return HOLLOW;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        return PNONTRANS;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        context.preDelete ();
        return PDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return PNONTRANS;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return TRANSIENT;
    }

    JDOState evict (StateManagerImpl context)
    {
        return HOLLOW;
    }

    JDOState beforeWrite (StateManagerImpl context, int field, boolean mutate)
    {
        return PDIRTY;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context, int field,
        boolean mutate)
    {
        return PDIRTY;
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isPersistent ()
    {
        return true;
    }
}
