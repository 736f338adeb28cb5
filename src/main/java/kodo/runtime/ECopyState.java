/*
 * JDO lifecycle state for a persistent copy that counts as loaded, transactional and dirty from
 * the start. initialize saves the current field values so a retaining rollback can restore them.
 * Commit or rollback leaves it transient, the retaining variants return ENONTRANS, deletion runs
 * preDelete and moves it to EDELETED, and making it nontransactional while dirty raises an error.
 */
package kodo.runtime;

/**
 * State for persistent copies.
 *
 */
class ECopyState
    extends JDOState {
    void initialize(StateManagerImpl context) {
        context.setLoaded(true);
        context.saveFields(true);
        context.setDirty(true);
    }

    void beforeFlush(StateManagerImpl context) {
        context.preFlush();
    }

    JDOState commit(StateManagerImpl context) {
        return TRANSIENT;
    }

    JDOState commitRetain(StateManagerImpl context) {
        return ENONTRANS;
    }

    JDOState rollback(StateManagerImpl context) {
        return TRANSIENT;
    }

    JDOState rollbackRetain(StateManagerImpl context) {
        context.restoreFields();
        return ENONTRANS;
    }

    JDOState deletePersistent(StateManagerImpl context) {
        context.preDelete();
        return EDELETED;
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

    boolean isPersistent() {
        return true;
    }

    boolean isDirty() {
        return true;
    }
}
