/*
 * Transactional state of a persistent instance changed in this transaction. Entering saves field
 * values, and beforeFlush runs preFlush. Commit and rollback go to HOLLOW, or to PNONTRANS when
 * values are retained, and delete goes through preDelete to PDELETED. makeNontransactional and
 * makeTransient throw with the "dirty" message.
 */
package kodo.runtime;

/**
 * Persistent-dirty state: changed in this transaction.
 */
class PDirtyState
    extends JDOState
{
    /**
     * Each field's value is saved before its first write.
     */
    void initialize (StateManagerImpl context)
    {
        context.saveFields (false);
    }

    void beforeFlush (StateManagerImpl context)
    {
        context.preFlush ();
    }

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
        // The values saved on entry are restored before leaving the transaction, so the retained
        // nontransactional copy shows the data from before the changes.
        context.restoreFields ();
        return PNONTRANS;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        context.preDelete ();
        return PDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return error ("dirty", context);
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return error ("dirty", context);
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isPersistent ()
    {
        return true;
    }

    boolean isDirty ()
    {
        return true;
    }
}
