/*
 * Wraps another store manager so that a PCResultObjectProvider passed as the connection argument
 * is handled here: initialize lets the provider fill the instance and reports success, while
 * exists, synchVersion and load replace it with null before delegating, so the wrapped store never
 * receives the provider.
 */
package kodo.runtime;

import java.util.Collection;

import javax.jdo.JDOException;

import kodo.util.FatalDataStoreException;

/**
 * A delegating {@link StoreManager} that initializes instances from
 * result object providers and hides them from other operations.
 */
class ROPStoreManager
    extends DelegatingStoreManager {

    public ROPStoreManager (StoreManager delegate) {
        super (delegate);
    }

    public boolean exists (KodoStateManager sm, Object conn) {
        // The provider is not a store connection, so the delegate gets null as if no connection
        // had been given.
        if (conn instanceof PCResultObjectProvider)
            conn = null;
        return super.exists (sm, conn);
    }

    public boolean initialize (KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object conn) {
        // use the result object provider to initialize the instance
        if (conn instanceof PCResultObjectProvider) {
            try {
                ((PCResultObjectProvider) conn).initialize (sm, state, fetch);
                return true;
            } catch (JDOException je) {
                throw je;
            } catch (Exception e) {
                // Other failures from the provider are wrapped as fatal datastore errors, while
                // JDO exceptions pass through unchanged.
                throw new FatalDataStoreException (e.toString (), e);
            }
        }
        return super.initialize (sm, state, fetch, conn);
    }

    public boolean synchVersion (KodoStateManager sm, Object conn) {
        if (conn instanceof PCResultObjectProvider)
            conn = null;
        return super.synchVersion (sm, conn);
    }

    public boolean load (KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object conn) {
        if (conn instanceof PCResultObjectProvider)
            conn = null;
        return super.load (sm, fields, fetch, conn);
    }
}
