package kodo.jdbc.runtime;

import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;

/**
 * Carries an open result, and the state manager it is read into, through
 * the persistence manager to the store's initialize and load.
 */
public class ConnectionInfo
{
    /**
     * A plain holder with public fields; it neither opens nor closes the result.
     */
    public Result result;
    public KodoStateManager sm;
}
