package kodo.jdbc.migration.kodo2.datasource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection that hands every call to the connection it wraps, and
 * records the SQL errors met through it so that its data source can
 * discard it instead of pooling it.
 */
public class ConnectionWrapper
    implements Connection
{
    private final DataSourceImpl _ds;
    private final Connection _conn;
    private final List _errors = new LinkedList ();

    public ConnectionWrapper (DataSourceImpl ds, Connection conn)
    {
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
        return _conn instanceof ConnectionWrapper
            && ((ConnectionWrapper) _conn).hasErrors ();
    }

    public void abort (Executor executor)
        throws SQLException
    {
        _conn.abort (executor);
    }

    public void clearWarnings ()
        throws SQLException
    {
        _conn.clearWarnings ();
    }

    public void close ()
        throws SQLException
    {
        _conn.close ();
    }

    public void commit ()
        throws SQLException
    {
        _conn.commit ();
    }

    public Array createArrayOf (String type, Object[] elems)
        throws SQLException
    {
        return _conn.createArrayOf (type, elems);
    }

    public Blob createBlob ()
        throws SQLException
    {
        return _conn.createBlob ();
    }

    public Clob createClob ()
        throws SQLException
    {
        return _conn.createClob ();
    }

    public NClob createNClob ()
        throws SQLException
    {
        return _conn.createNClob ();
    }

    public SQLXML createSQLXML ()
        throws SQLException
    {
        return _conn.createSQLXML ();
    }

    public Statement createStatement ()
        throws SQLException
    {
        return _conn.createStatement ();
    }

    public Statement createStatement (int type, int concurrency)
        throws SQLException
    {
        return _conn.createStatement (type, concurrency);
    }

    public Statement createStatement (int type, int concurrency, int holdability)
        throws SQLException
    {
        return _conn.createStatement (type, concurrency, holdability);
    }

    public Struct createStruct (String type, Object[] attrs)
        throws SQLException
    {
        return _conn.createStruct (type, attrs);
    }

    public boolean getAutoCommit ()
        throws SQLException
    {
        return _conn.getAutoCommit ();
    }

    public String getCatalog ()
        throws SQLException
    {
        return _conn.getCatalog ();
    }

    public Properties getClientInfo ()
        throws SQLException
    {
        return _conn.getClientInfo ();
    }

    public String getClientInfo (String name)
        throws SQLException
    {
        return _conn.getClientInfo (name);
    }

    public int getHoldability ()
        throws SQLException
    {
        return _conn.getHoldability ();
    }

    public DatabaseMetaData getMetaData ()
        throws SQLException
    {
        return _conn.getMetaData ();
    }

    public int getNetworkTimeout ()
        throws SQLException
    {
        return _conn.getNetworkTimeout ();
    }

    public String getSchema ()
        throws SQLException
    {
        return _conn.getSchema ();
    }

    public int getTransactionIsolation ()
        throws SQLException
    {
        return _conn.getTransactionIsolation ();
    }

    public Map getTypeMap ()
        throws SQLException
    {
        return _conn.getTypeMap ();
    }

    public SQLWarning getWarnings ()
        throws SQLException
    {
        return _conn.getWarnings ();
    }

    public boolean isClosed ()
        throws SQLException
    {
        return _conn.isClosed ();
    }

    public boolean isReadOnly ()
        throws SQLException
    {
        return _conn.isReadOnly ();
    }

    public boolean isValid (int timeout)
        throws SQLException
    {
        return _conn.isValid (timeout);
    }

    public boolean isWrapperFor (Class iface)
        throws SQLException
    {
        return iface.isInstance (_conn) || _conn.isWrapperFor (iface);
    }

    public String nativeSQL (String sql)
        throws SQLException
    {
        return _conn.nativeSQL (sql);
    }

    public CallableStatement prepareCall (String sql)
        throws SQLException
    {
        return _conn.prepareCall (sql);
    }

    public CallableStatement prepareCall (String sql, int type, int concurrency)
        throws SQLException
    {
        return _conn.prepareCall (sql, type, concurrency);
    }

    public CallableStatement prepareCall (String sql, int type, int concurrency, int holdability)
        throws SQLException
    {
        return _conn.prepareCall (sql, type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement (String sql)
        throws SQLException
    {
        return _conn.prepareStatement (sql);
    }

    public PreparedStatement prepareStatement (String sql, int autoKeys)
        throws SQLException
    {
        return _conn.prepareStatement (sql, autoKeys);
    }

    public PreparedStatement prepareStatement (String sql, int[] cols)
        throws SQLException
    {
        return _conn.prepareStatement (sql, cols);
    }

    public PreparedStatement prepareStatement (String sql, String[] cols)
        throws SQLException
    {
        return _conn.prepareStatement (sql, cols);
    }

    public PreparedStatement prepareStatement (String sql, int type, int concurrency)
        throws SQLException
    {
        return _conn.prepareStatement (sql, type, concurrency);
    }

    public PreparedStatement prepareStatement (String sql, int type, int concurrency, int holdability)
        throws SQLException
    {
        return _conn.prepareStatement (sql, type, concurrency, holdability);
    }

    public void releaseSavepoint (Savepoint savepoint)
        throws SQLException
    {
        _conn.releaseSavepoint (savepoint);
    }

    public void rollback ()
        throws SQLException
    {
        _conn.rollback ();
    }

    public void rollback (Savepoint savepoint)
        throws SQLException
    {
        _conn.rollback (savepoint);
    }

    public void setAutoCommit (boolean flag)
        throws SQLException
    {
        _conn.setAutoCommit (flag);
    }

    public void setCatalog (String str)
        throws SQLException
    {
        _conn.setCatalog (str);
    }

    public void setClientInfo (Properties properties)
        throws SQLClientInfoException
    {
        _conn.setClientInfo (properties);
    }

    public void setClientInfo (String name, String value)
        throws SQLClientInfoException
    {
        _conn.setClientInfo (name, value);
    }

    public void setHoldability (int n)
        throws SQLException
    {
        _conn.setHoldability (n);
    }

    public void setNetworkTimeout (Executor executor, int millis)
        throws SQLException
    {
        _conn.setNetworkTimeout (executor, millis);
    }

    public void setReadOnly (boolean flag)
        throws SQLException
    {
        _conn.setReadOnly (flag);
    }

    public Savepoint setSavepoint ()
        throws SQLException
    {
        return _conn.setSavepoint ();
    }

    public Savepoint setSavepoint (String str)
        throws SQLException
    {
        return _conn.setSavepoint (str);
    }

    public void setSchema (String str)
        throws SQLException
    {
        _conn.setSchema (str);
    }

    public void setTransactionIsolation (int n)
        throws SQLException
    {
        _conn.setTransactionIsolation (n);
    }

    public void setTypeMap (Map map)
        throws SQLException
    {
        _conn.setTypeMap (map);
    }

    public Object unwrap (Class iface)
        throws SQLException
    {
        return (iface.isInstance (this)) ? this : _conn.unwrap (iface);
    }
}
