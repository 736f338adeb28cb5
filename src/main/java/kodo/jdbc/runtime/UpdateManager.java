package kodo.jdbc.runtime;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Writes the changes of a set of state managers to the database.
 */
public interface UpdateManager
{
    /**
     * Flush the given states; return the objects whose optimistic checks
     * failed (empty when none did).
     */
    public Collection flush (Collection states, JDBCStoreManager store)
        throws SQLException;
}
