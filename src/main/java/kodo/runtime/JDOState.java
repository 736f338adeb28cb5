/*
 * Base of the lifecycle state machine. Each state is one shared instance held in the constants
 * here. A state manager calls a transition, passing itself as context, and moves to whatever state
 * is returned. The transitions default to returning this and the flag queries to false, so a
 * subclass overrides only what it changes. error always throws a localized UserException, so a
 * subclass refuses a transition by writing return error(key, context).
 */
package kodo.runtime;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base of the JDO lifecycle states. Each transition takes the state
 * manager and returns the next state; the defaults keep this state.
 */
public class JDOState
{
    /**
     * Message source for error, keyed by names such as "deleted" and "dirty" in the subclasses.
     */
    private static final Localizer _loc = Localizer.forPackage
        (JDOState.class);

    /**
     * Each state is a single shared instance, so states can be compared by identity, as
     * PersistenceManagerImpl.stateChanged does with to == JDOState.TRANSIENT.
     */
    public static final JDOState TRANSIENT = new TransientState ();
    public static final JDOState TCLEAN = new TCleanState ();
    public static final JDOState TDIRTY = new TDirtyState ();
    public static final JDOState PNEW = new PNewState ();
    public static final JDOState PCLEAN = new PCleanState ();
    public static final JDOState PDIRTY = new PDirtyState ();
    public static final JDOState PDELETED = new PDeletedState ();
    public static final JDOState HOLLOW = new HollowState ();
    public static final JDOState PNONTRANS = new PNonTransState ();
    public static final JDOState PNEWDELETED = new PNewDeletedState ();
    public static final JDOState PNEWFLUSHEDDELETED =
        new PNewFlushedDeletedState ();
    public static final JDOState PNEWFLUSHEDDELETEDFLUSHED =
        new PNewFlushedDeletedFlushedState ();
    public static final JDOState PDELETEDFLUSHED = new PDeletedFlushedState ();
    public static final JDOState ECOPY = new ECopyState ();
    public static final JDOState EDELETED = new EDeletedState ();
    public static final JDOState ENONTRANS = new ENonTransState ();

    /**
     * Called when the state manager enters this state.
     */
    void initialize (StateManagerImpl context)
    {
    }

    /**
     * Called before the instance is flushed.
     */
    void beforeFlush (StateManagerImpl context)
    {
    }

    /**
     * Every default transition keeps the current state; a subclass that must move or refuse
     * overrides it.
     */
    JDOState flush (StateManagerImpl context)
    {
        return this;
    }

    JDOState commit (StateManagerImpl context)
    {
        return this;
    }

    JDOState commitRetain (StateManagerImpl context)
    {
        return this;
    }

    JDOState rollback (StateManagerImpl context)
    {
        return this;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        return this;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return this;
    }

    JDOState makeTransactional (StateManagerImpl context)
    {
        return this;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return this;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return this;
    }

    JDOState evict (StateManagerImpl context)
    {
        return this;
    }

    JDOState beforeRead (StateManagerImpl context, int field)
    {
        return this;
    }

    JDOState beforeOptimisticRead (StateManagerImpl context, int field)
    {
        return this;
    }

    JDOState beforeWrite (StateManagerImpl context, int field, boolean mutate)
    {
        return this;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context, int field,
        boolean mutate)
    {
        return this;
    }

    /**
     * PersistenceManagerImpl decides from isTransactional whether a state manager belongs in its
     * transactional set.
     */
    boolean isTransactional ()
    {
        return false;
    }

    boolean isPersistent ()
    {
        return false;
    }

    boolean isNew ()
    {
        return false;
    }

    boolean isDeleted ()
    {
        return false;
    }

    boolean isDirty ()
    {
        return false;
    }

    /**
     * Throws a user exception with the localized message for the key.
     */
    JDOState error (String key, StateManagerImpl context)
    {
        // The JDOState return type only lets callers write return error(...); the method never
        // returns and attaches the managed instance to the exception.
        throw new UserException (_loc.get (key),
            context.getPersistenceCapable ());
    }
}
