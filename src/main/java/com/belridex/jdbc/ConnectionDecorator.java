package com.belridex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Sets up or wraps each connection before it is handed out.
 */
public interface ConnectionDecorator
{
    /**
     * Return the connection to use in place of <code>conn</code>: the same
     * one, set up, or a wrapper around it.
     */
    public Connection decorate (Connection conn)
        throws SQLException;
}
