package kodo.runtime;

import javax.jdo.Transaction;

/**
 * Persistent-nontransactional state.
 */
class PNonTransState
    extends JDOState {

    void initialize(StateManagerImpl context) {
        // Entering this state discards dirty marks and saved values, then proxies the remaining
        // field values.
        context.setDirty(false);
        context.clearSavedFields();
        context.proxyFields();
    }

    JDOState deletePersistent(StateManagerImpl context) {
        context.preDelete();
        return PDELETED;
    }

    JDOState makeTransactional(StateManagerImpl context) {
        // A datastore transaction drops the cached values so they are read again in the
        // transaction. An optimistic one keeps them.
        if (!((Transaction) context.getPersistenceManager()).getOptimistic())
            context.clearFields();
        return PCLEAN;
    }

    JDOState makeTransient(StateManagerImpl context) {
        return TRANSIENT;
    }

    JDOState evict(StateManagerImpl context) {
        return HOLLOW;
    }

    JDOState beforeRead(StateManagerImpl context, int field) {
        // Any read drops the nontransactional values, so fields are loaded again as clean.
        context.clearFields();
        return PCLEAN;
    }

    JDOState beforeWrite(StateManagerImpl context, int field, boolean mutate) {
        // Unless the write only mutates in place, dirty values are saved before the clear, then
        // fields are reloaded with the persistence manager's fetch configuration; the version
        // read first stays, so that a change committed since then still fails the commit.
        if (!mutate) {
            if (context.getDirty().length() > 0)
                context.saveFields(true);
            Object version = context.getVersion();
            context.clearFields();
            context.setVersion(version);
            context.load(context.getPersistenceManager().getFetchConfiguration(),
                null, true);
        }
        return PDIRTY;
    }

    JDOState beforeOptimisticWrite(StateManagerImpl context, int field,
        boolean mutate) {
        // Values are kept only when the configuration retains values in optimistic transactions.
        // Otherwise the write behaves like a datastore write.
        if (!context.getPersistenceManager().getConfiguration().
            getRetainValuesInOptimistic())
            return beforeWrite(context, field, mutate);

        return PDIRTY;
    }

    boolean isPersistent() {
        return true;
    }
}
