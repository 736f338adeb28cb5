/*
 * State of a persistent instance with no loaded values; entering it clears the fields and the
 * saved fields. A datastore read moves it to PCLEAN and an optimistic read to PNONTRANS. Any write
 * moves it to PDIRTY, makeTransactional to PCLEAN, and makeTransient to TRANSIENT. Delete calls
 * preDelete and moves it to PDELETED.
 */
package kodo.runtime;

/**
 * Hollow state: persistent, with no field values loaded.
 */
class HollowState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        context.clearFields ();
        context.clearSavedFields ();
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        context.preDelete ();
        return PDELETED;
    }

    JDOState makeTransactional (StateManagerImpl context)
    {
        return PCLEAN;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return TRANSIENT;
    }

    JDOState beforeRead (StateManagerImpl context, int field)
    {
        return PCLEAN;
    }

    JDOState beforeOptimisticRead (StateManagerImpl context, int field)
    {
        return PNONTRANS;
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

    boolean isPersistent ()
    {
        return true;
    }
}
