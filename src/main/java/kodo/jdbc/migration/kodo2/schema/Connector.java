package kodo.jdbc.migration.kodo2.schema;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Specific wrapper around a given client's method of
 * obtaining {@link Connection}s.
 */
public interface Connector {

    /**
     * Return a {@link Connection} to the datasource.
     */
    public Connection getConnection ()
        throws SQLException;
}
