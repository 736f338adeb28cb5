/*
 * Lifecycle state for an instance that is new and deleted in the current transaction; it reports
 * itself transactional, persistent, new, deleted and dirty. Commit and rollback, in either form,
 * go to TRANSIENT, while reads, writes, makeNontransactional and makeTransient are passed to error
 * with the key deleted.
 */
package kodo.runtime;

/**
 * Persistent-new-deleted state.
 */
class PNewDeletedState
    extends JDOState {

    void initialize(StateManagerImpl context) {
        context.setLoaded(false);
    }

    JDOState commit(StateManagerImpl context) {
        context.clearFields();
        return TRANSIENT;
    }

    JDOState commitRetain(StateManagerImpl context) {
        context.clearFields();
        return TRANSIENT;
    }

    /**
     * Rollback restores the saved field values instead of clearing them, then ends in TRANSIENT
     * just as commit does.
     */
    JDOState rollback(StateManagerImpl context) {
        context.restoreFields();
        return TRANSIENT;
    }

    JDOState rollbackRetain(StateManagerImpl context) {
        context.restoreFields();
        return TRANSIENT;
    }

    JDOState makeNontransactional(StateManagerImpl context) {
        return error("deleted", context);
    }

    JDOState makeTransient(StateManagerImpl context) {
        return error("deleted", context);
    }

    JDOState beforeRead(StateManagerImpl context, int field) {
        return error("deleted", context);
    }

    JDOState beforeOptimisticRead(StateManagerImpl context, int field) {
        return error("deleted", context);
    }

    JDOState beforeWrite(StateManagerImpl context, int field, boolean mutate) {
        return error("deleted", context);
    }

    JDOState beforeOptimisticWrite(StateManagerImpl context, int field,
        boolean mutate) {
        return error("deleted", context);
    }

    boolean isTransactional() {
        return true;
    }

    boolean isPersistent() {
        return true;
    }

    boolean isNew() {
        return true;
    }

    boolean isDeleted() {
        return true;
    }

    boolean isDirty() {
        return true;
    }
}
