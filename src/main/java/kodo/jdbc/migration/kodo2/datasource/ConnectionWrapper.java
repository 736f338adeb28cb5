package kodo.jdbc.migration.kodo2.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import com.belridex.jdbc.DelegatingConnection;

/**
 * A connection that hands every call to the connection it wraps, and
 * records the SQL errors met through it so that its data source can
 * discard it instead of pooling it.
 */
public class ConnectionWrapper
    extends DelegatingConnection
{
    private final DataSourceImpl _ds;
    /**
     * Kept as well as passed to super, so hasErrors can look through a wrapped wrapper.
     */
    private final Connection _conn;
    /**
     * Only touched while locked on itself.
     */
    private final List _errors = new LinkedList ();

    public ConnectionWrapper (DataSourceImpl ds, Connection conn)
    {
        super (conn);
        _ds = ds;
        _conn = conn;
    }

    /**
     * The wrapped connection.
     */
    public Connection getConnection ()
    {
        return _conn;
    }

    /**
     * The data source the connection came from.
     */
    public DataSourceImpl getDataSource ()
    {
        return _ds;
    }

    /**
     * Record an error of a statement of this connection.
     */
    public void addError (SQLException se)
    {
        synchronized (_errors)
        {
            _errors.add (se);
        }
    }

    /**
     * Whether an error was recorded on this connection or a wrapped one.
     */
    public boolean hasErrors ()
    {
        synchronized (_errors)
        {
            if (!_errors.isEmpty ())
                return true;
        }
        // Checked after the lock is released, so nested wrappers are never locked at once; errors
        // on any inner wrapper count too.
        return _conn instanceof ConnectionWrapper
            && ((ConnectionWrapper) _conn).hasErrors ();
    }
}
