/*
 * Transient, transactional, clean state: entering it clears saved fields, marks the instance
 * loaded and not dirty, and proxies its fields; any write moves to the transient-dirty state, and
 * becoming nontransactional moves to the transient state.
 */
package kodo.runtime;

/**
 * State for transient instances that are transactional and clean.
 * 
 */
class TCleanState extends JDOState {

    void initialize(StateManagerImpl context) {
        context.clearSavedFields();
        context.setLoaded(true);
        context.setDirty(false);
        context.proxyFields();
    }

    /**
     * Deleting an instance that was never persistent reports a "transient" error instead of
     * changing state.
     */
    JDOState deletePersistent(StateManagerImpl context) {
        return error("transient", context);
    }

    JDOState makeNontransactional(StateManagerImpl context) {
        return TRANSIENT;
    }

    JDOState beforeWrite(StateManagerImpl context, int field, boolean mutate) {
        return TDIRTY;
    }

    JDOState beforeOptimisticWrite(StateManagerImpl context, int field,
        boolean mutate) {
        return TDIRTY;
    }
}
