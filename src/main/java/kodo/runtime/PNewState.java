/*
 * State of an instance made persistent in this transaction. Entering marks every field loaded and
 * dirty and saves their values, and preFlush runs before each flush. Commit moves it to HOLLOW, or
 * to PNONTRANS when retaining values. Rollback makes it TRANSIENT again, and rollbackRetain first
 * restores the values saved on entry. makeNontransactional and makeTransient throw with the
 * "dirty" message.
 */
package kodo.runtime;

/**
 * Persistent-new state: made persistent in this transaction.
 */
class PNewState
    extends JDOState
{
    /**
     * All fields are loaded and dirty, and their values at this point are
     * kept for a restoring rollback.
     */
    void initialize (StateManagerImpl context)
    {
        context.setLoaded (true);
        context.setDirty (true);
        context.saveFields (true);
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
        return TRANSIENT;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        context.restoreFields ();
        return TRANSIENT;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        context.preDelete ();
        // An instance already flushed goes to PNEWFLUSHEDDELETED, whose own flush leads to
        // PNEWFLUSHEDDELETEDFLUSHED, because the flushed row exists in the store. One never
        // flushed goes to PNEWDELETED.
        return (context.isFlushed ()) ? PNEWFLUSHEDDELETED : PNEWDELETED;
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

    boolean isNew ()
    {
        return true;
    }

    boolean isDirty ()
    {
        return true;
    }
}
