package com.belridex.jdbc;

import java.sql.Connection;

/**
 * Hears the SQL of the statements and calls that a
 * {@link DelegatingConnection} prepares, for logging or tracing.
 */
public interface JDBCListener
{
    /**
     * Called before <code>sql</code> is prepared on <code>conn</code>.
     */
    public void beforePrepare (Connection conn, String sql);
}
