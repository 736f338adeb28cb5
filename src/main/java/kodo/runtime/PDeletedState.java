/*
 * State of a persistent instance deleted in the current transaction. A flush moves it to
 * PDELETEDFLUSHED. Either kind of commit clears its fields and makes it TRANSIENT. Plain rollback
 * makes it HOLLOW, while rollbackRetain restores saved values and leaves it PNONTRANS. Every read,
 * write, makeNontransactional and makeTransient throws a UserException with the "deleted" message.
 */
package kodo.runtime;

/**
 * Persistent-deleted state: deleted in this transaction.
 */
class PDeletedState
    extends JDOState
{
    /**
     * The fields of a deleted instance no longer count as loaded.
     */
    void initialize (StateManagerImpl context)
    {
        context.setLoaded (false);
    }

    JDOState flush (StateManagerImpl context)
    {
        return PDELETEDFLUSHED;
    }

    JDOState commit (StateManagerImpl context)
    {
        // The transient object keeps none of the deleted values, whether or not values are
        // retained.
        context.clearFields ();
        return TRANSIENT;
    }

    JDOState commitRetain (StateManagerImpl context)
    {
        context.clearFields ();
        return TRANSIENT;
    }

    JDOState rollback (StateManagerImpl context)
    {
        return HOLLOW;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        // restoreFields puts back values saved earlier, for example those PDirtyState and
        // PNewState save on entry. Plain rollback skips it because HOLLOW clears the fields
        // anyway.
        context.restoreFields ();
        return PNONTRANS;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    JDOState beforeRead (StateManagerImpl context, int field)
    {
        return error ("deleted", context);
    }

    JDOState beforeOptimisticRead (StateManagerImpl context, int field)
    {
        return error ("deleted", context);
    }

    JDOState beforeWrite (StateManagerImpl context, int field, boolean mutate)
    {
        return error ("deleted", context);
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context, int field,
        boolean mutate)
    {
        return error ("deleted", context);
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isPersistent ()
    {
        return true;
    }

    boolean isDeleted ()
    {
        return true;
    }

    /**
     * Counting as dirty makes PersistenceManagerImpl.flush pass the instance to the store, where
     * its deletion is written.
     */
    boolean isDirty ()
    {
        return true;
    }
}
