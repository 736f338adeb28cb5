/*
 * Lifecycle state of a deleted persistent instance, still transactional and dirty until the
 * transaction ends. Commit clears its fields and makes it transient, with or without retain; plain
 * rollback makes it transient, while a retaining rollback restores saved field values and returns
 * ENONTRANS. Making it nontransactional is refused with an error.
 */
package kodo.runtime;

/**
 * Represents a persistent-deleted instance.
 *
 */
class EDeletedState
    extends JDOState {
    JDOState commit(StateManagerImpl context) {
        context.clearFields();
        return TRANSIENT;
    }

    JDOState commitRetain(StateManagerImpl context) {
        context.clearFields();
        return TRANSIENT;
    }

    JDOState rollback(StateManagerImpl context) {
        return TRANSIENT;
    }

    JDOState rollbackRetain(StateManagerImpl context) {
        context.restoreFields();
        return ENONTRANS;
    }

    JDOState makeNontransactional(StateManagerImpl context) {
        return error("dirty", context);
    }

    JDOState makeTransient(StateManagerImpl context) {
        return TRANSIENT;
    }

    boolean isTransactional() {
        return true;
    }

    public boolean isPersistent() {
        return true;
    }

    boolean isDeleted() {
        return true;
    }

    boolean isDirty() {
        return true;
    }
}
