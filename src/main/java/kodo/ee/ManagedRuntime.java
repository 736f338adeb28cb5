package kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Provides access to the TransactionManager of the managed environment.
 */
public interface ManagedRuntime {
        /**
         * Implementations may throw any exception when the manager cannot be obtained.
         */
        TransactionManager getTransactionManager() throws Exception;
}
