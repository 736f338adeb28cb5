/*
 * Tests that a connection wrapped by a decorator delegates to the raw connection of an in-memory
 * HSQLDB database, and that it tells its listener the SQL of each prepared statement.
 */
package com.belridex.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DelegatingConnectionTest
{
    @Test
    public void decoratedConnectionTellsListenerAndDelegates ()
        throws SQLException
    {
        final List sql = new ArrayList ();
        final JDBCListener listener = new JDBCListener ()
        {
            public void beforePrepare (Connection conn, String s)
            {
                sql.add (s);
            }
        };
        ConnectionDecorator decorator = new ConnectionDecorator ()
        {
            public Connection decorate (Connection conn)
                throws SQLException
            {
                // The decorator turns off auto-commit on the raw connection before wrapping it, so
                // the wrapper's getAutoCommit reads false through the delegate.
                conn.setAutoCommit (false);
                return new DelegatingConnection (conn,
                    new JDBCListener[] { listener });
            }
        };

        Connection raw = DriverManager.getConnection ("jdbc:hsqldb:mem:x",
            "SA", "");
        DelegatingConnection conn = (DelegatingConnection)
            decorator.decorate (raw);
        assertSame (raw, conn.getDelegate ());
        assertFalse (conn.getAutoCommit ());

        // Plain createStatement calls go unrecorded: only the two prepareStatement calls reach the
        // listener.
        conn.createStatement ().execute ("CREATE TABLE T (ID INT, NAME "
            + "VARCHAR(10))");
        PreparedStatement ps = conn.prepareStatement
            ("INSERT INTO T VALUES (?, ?)");
        ps.setInt (1, 1);
        ps.setString (2, "one");
        ps.executeUpdate ();
        // Auto-commit is off, so the insert is committed explicitly before it is read back.
        conn.commit ();
        ps = conn.prepareStatement ("SELECT NAME FROM T WHERE ID = ?");
        ps.setInt (1, 1);
        ResultSet rs = ps.executeQuery ();
        assertTrue (rs.next ());
        assertEquals ("one", rs.getString (1));

        // Exactly two SQL strings were recorded, in prepare order, with the SELECT second.
        assertEquals (2, sql.size ());
        assertEquals ("SELECT NAME FROM T WHERE ID = ?", sql.get (1));
        conn.createStatement ().execute ("DROP TABLE T");
        // Closing the wrapper must also close the raw connection.
        conn.close ();
        assertTrue (raw.isClosed ());
    }
}
