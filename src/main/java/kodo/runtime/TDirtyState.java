package kodo.runtime;

/**
 * State for transient instances that are transactional and changed.
 */
class TDirtyState
    extends JDOState
{
    /**
     * Each field's value is saved before its first write, since a rollback
     * always restores transient instances.
     */
    void initialize (StateManagerImpl context)
    {
        context.saveFields (false);
    }

    JDOState commit (StateManagerImpl context)
    {
        // Changes to a transient instance are kept on commit; it stays transactional but is no
        // longer dirty.
        return TCLEAN;
    }

    JDOState commitRetain (StateManagerImpl context)
    {
        return TCLEAN;
    }

    JDOState rollback (StateManagerImpl context)
    {
        // Restores the values saved in initialize, so a rollback undoes every change made in the
        // transaction.
        context.restoreFields ();
        return TCLEAN;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        context.restoreFields ();
        return TCLEAN;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return error ("transient", context);
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return error ("dirty", context);
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isDirty ()
    {
        return true;
    }
}
