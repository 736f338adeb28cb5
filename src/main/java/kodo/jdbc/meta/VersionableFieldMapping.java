package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.sql.RowManager;
import kodo.runtime.KodoStateManager;

/**
 * Interface implemented by field mappings that have special optimistic
 * locking behavior.
 */
public interface VersionableFieldMapping {

    /**
     * Set optimistic locking criteria.
     */
    public void where(KodoStateManager sm, RowManager rowManager,
	Object prevValue) throws SQLException;
}
