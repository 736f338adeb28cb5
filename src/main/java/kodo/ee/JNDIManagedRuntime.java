package kodo.ee;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

/**
 * Implementation of ManagedRuntime that retrieves the transaction
 * manager from JNDI.
 */
public class JNDIManagedRuntime
    implements ManagedRuntime {
    /** The name for the transaction manager */
    private String _tmLoc = "java:/TransactionManager";

    /**
     * Default constructor.
     */
    public JNDIManagedRuntime() { }
    
    /**
     * Return the name of the transaction manager that will be used to 
     * get the TransactionManager object out of JNDI.
     */
    public String getTransactionManagerName() {
        return _tmLoc;
    }

    /**
     * Set the name of the transaction manager that will be used to 
     * get the TransactionManager object out of JNDI.
     */
    public void setTransactionManagerName(String name) {
        _tmLoc = name;
    }

    /**
     * Implement the ManagedRuntime interface.
     */
    public TransactionManager getTransactionManager() throws Exception {
        // A new context is opened on every call and closed afterwards, even when the lookup fails.
        Context ctx = new InitialContext();
        try {
            // The name can be changed with setTransactionManagerName; the lookup fails if nothing
            // is bound under it.
            return (TransactionManager) ctx.lookup(_tmLoc);
        } finally {
            ctx.close();
        }
    }
}
