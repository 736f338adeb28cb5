/*
 * Wraps one JDBC connection and forwards each Connection method to it unchanged. Every
 * prepareStatement and prepareCall overload first passes its SQL text to fire, which tells each
 * listener before the delegate sees the statement. Statements made with createStatement, and text
 * given to nativeSQL, reach no listener. The only state is the two final fields set at
 * construction, so a subclass that overrides one method still has every other call reach the same
 * delegate with the same listeners.
 */
package com.belridex.jdbc;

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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection that hands every call to a delegate, telling its
 * {@link JDBCListener}s of the SQL it prepares. Subclasses override what
 * they change, such as {@link #close}.
 */
public class DelegatingConnection
    implements Connection
{
    /**
     * Set once in the constructor, so every call on this wrapper reaches the same connection for
     * the wrapper's whole life.
     */
    private final Connection _conn;
    /**
     * Stores the caller's array reference; null means no listeners, because fire checks for null
     * before reading it.
     */
    private final JDBCListener[] _listeners;

    public DelegatingConnection (Connection conn)
    {
        // Passes null listeners, so fire never calls anything and this wrapper only forwards.
        this (conn, null);
    }

    /**
     * @param listeners told of each statement or call prepared; may be null
     */
    public DelegatingConnection (Connection conn, JDBCListener[] listeners)
    {
        _conn = conn;
        _listeners = listeners;
    }

    /**
     * The connection that calls are handed to.
     */
    public Connection getDelegate ()
    {
        // Returns the object given to the constructor; statements prepared directly on it bypass
        // fire, so no listener hears of their SQL.
        return _conn;
    }

    private void fire (String sql)
    {
        // The null check sits in the loop condition, so a null array ends the loop at once.
        // Listeners run in array order and each is handed this wrapper, not the delegate. For
        // example, with two listeners, prepareStatement("SELECT 1") calls listener 0, then
        // listener 1, then the delegate.
        for (int i = 0; _listeners != null && i < _listeners.length; i++)
            _listeners[i].beforePrepare (this, sql);
    }

    public Statement createStatement ()
        throws SQLException
    {
        // A plain statement gets its SQL only when executed, so nothing is reported to listeners
        // here.
        return _conn.createStatement ();
    }

    public PreparedStatement prepareStatement (String sql)
        throws SQLException
    {
        // fire runs before the delegate, so listeners hear of SQL even when the delegate then
        // throws SQLException. A runtime exception thrown by a listener stops the call before the
        // delegate is reached.
        fire (sql);
        return _conn.prepareStatement (sql);
    }

    public CallableStatement prepareCall (String sql)
        throws SQLException
    {
        fire (sql);
        return _conn.prepareCall (sql);
    }

    public String nativeSQL (String sql)
        throws SQLException
    {
        // nativeSQL only translates text and prepares nothing, so it is not reported.
        return _conn.nativeSQL (sql);
    }

    public void setAutoCommit (boolean autoCommit)
        throws SQLException
    {
        _conn.setAutoCommit (autoCommit);
    }

    public boolean getAutoCommit ()
        throws SQLException
    {
        return _conn.getAutoCommit ();
    }

    public void commit ()
        throws SQLException
    {
        _conn.commit ();
    }

    public void rollback ()
        throws SQLException
    {
        _conn.rollback ();
    }

    public void close ()
        throws SQLException
    {
        // This closes the delegate itself; afterwards getDelegate still returns that same, now
        // closed, connection.
        _conn.close ();
    }

    public boolean isClosed ()
        throws SQLException
    {
        return _conn.isClosed ();
    }

    public DatabaseMetaData getMetaData ()
        throws SQLException
    {
        return _conn.getMetaData ();
    }

    public void setReadOnly (boolean readOnly)
        throws SQLException
    {
        _conn.setReadOnly (readOnly);
    }

    public boolean isReadOnly ()
        throws SQLException
    {
        return _conn.isReadOnly ();
    }

    public void setCatalog (String catalog)
        throws SQLException
    {
        _conn.setCatalog (catalog);
    }

    public String getCatalog ()
        throws SQLException
    {
        return _conn.getCatalog ();
    }

    public void setTransactionIsolation (int level)
        throws SQLException
    {
        _conn.setTransactionIsolation (level);
    }

    public int getTransactionIsolation ()
        throws SQLException
    {
        return _conn.getTransactionIsolation ();
    }

    public SQLWarning getWarnings ()
        throws SQLException
    {
        return _conn.getWarnings ();
    }

    public void clearWarnings ()
        throws SQLException
    {
        _conn.clearWarnings ();
    }

    public Statement createStatement (int type, int concurrency)
        throws SQLException
    {
        return _conn.createStatement (type, concurrency);
    }

    public PreparedStatement prepareStatement (String sql, int type, int concurrency)
        throws SQLException
    {
        fire (sql);
        // Listeners receive only the SQL string. The type and concurrency arguments reach just the
        // delegate, so a listener cannot tell which overload was used.
        return _conn.prepareStatement (sql, type, concurrency);
    }

    public CallableStatement prepareCall (String sql, int type, int concurrency)
        throws SQLException
    {
        fire (sql);
        return _conn.prepareCall (sql, type, concurrency);
    }

    public Map getTypeMap ()
        throws SQLException
    {
        // The raw Map type matches the untyped Connection methods this class implements; the map
        // comes back exactly as the delegate returns it.
        return _conn.getTypeMap ();
    }

    public void setTypeMap (Map map)
        throws SQLException
    {
        _conn.setTypeMap (map);
    }

    public void setHoldability (int holdability)
        throws SQLException
    {
        _conn.setHoldability (holdability);
    }

    public int getHoldability ()
        throws SQLException
    {
        return _conn.getHoldability ();
    }

    public Savepoint setSavepoint ()
        throws SQLException
    {
        return _conn.setSavepoint ();
    }

    public Savepoint setSavepoint (String name)
        throws SQLException
    {
        return _conn.setSavepoint (name);
    }

    public void rollback (Savepoint savepoint)
        throws SQLException
    {
        _conn.rollback (savepoint);
    }

    public void releaseSavepoint (Savepoint savepoint)
        throws SQLException
    {
        _conn.releaseSavepoint (savepoint);
    }

    public Statement createStatement (int type, int concurrency, int holdability)
        throws SQLException
    {
        return _conn.createStatement (type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement (String sql, int type, int concurrency, int holdability)
        throws SQLException
    {
        fire (sql);
        // The same before-delegate order holds for the holdability overloads, so listeners see the
        // SQL once per prepare, whatever the overload.
        return _conn.prepareStatement (sql, type, concurrency, holdability);
    }

    public CallableStatement prepareCall (String sql, int type, int concurrency, int holdability)
        throws SQLException
    {
        fire (sql);
        return _conn.prepareCall (sql, type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement (String sql, int autoKeys)
        throws SQLException
    {
        fire (sql);
        // The autoKeys flag, and the column arrays in the next two overloads, are not shown to
        // listeners; only the SQL is.
        return _conn.prepareStatement (sql, autoKeys);
    }

    public PreparedStatement prepareStatement (String sql, int[] columnIndexes)
        throws SQLException
    {
        fire (sql);
        return _conn.prepareStatement (sql, columnIndexes);
    }

    public PreparedStatement prepareStatement (String sql, String[] columnNames)
        throws SQLException
    {
        fire (sql);
        return _conn.prepareStatement (sql, columnNames);
    }

    public Clob createClob ()
        throws SQLException
    {
        return _conn.createClob ();
    }

    public Blob createBlob ()
        throws SQLException
    {
        return _conn.createBlob ();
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

    public boolean isValid (int timeout)
        throws SQLException
    {
        return _conn.isValid (timeout);
    }

    public void setClientInfo (String name, String value)
        throws SQLClientInfoException
    {
        // Declares only SQLClientInfoException, as Connection does for setClientInfo, so any
        // failure of the delegate call arrives in that type.
        _conn.setClientInfo (name, value);
    }

    public void setClientInfo (Properties props)
        throws SQLClientInfoException
    {
        _conn.setClientInfo (props);
    }

    public String getClientInfo (String name)
        throws SQLException
    {
        return _conn.getClientInfo (name);
    }

    public Properties getClientInfo ()
        throws SQLException
    {
        return _conn.getClientInfo ();
    }

    public Array createArrayOf (String typeName, Object[] elements)
        throws SQLException
    {
        return _conn.createArrayOf (typeName, elements);
    }

    public Struct createStruct (String typeName, Object[] attributes)
        throws SQLException
    {
        return _conn.createStruct (typeName, attributes);
    }

    public void setSchema (String schema)
        throws SQLException
    {
        _conn.setSchema (schema);
    }

    public String getSchema ()
        throws SQLException
    {
        return _conn.getSchema ();
    }

    public void abort (Executor executor)
        throws SQLException
    {
        // Forwarded as is, so the executor and the abort happen wholly within the delegate.
        _conn.abort (executor);
    }

    public void setNetworkTimeout (Executor executor, int millis)
        throws SQLException
    {
        _conn.setNetworkTimeout (executor, millis);
    }

    public int getNetworkTimeout ()
        throws SQLException
    {
        return _conn.getNetworkTimeout ();
    }

    public Object unwrap (Class iface)
        throws SQLException
    {
        // The class given is passed straight to the delegate without checking this wrapper's own
        // type, so the answer is whatever the delegate gives. isWrapperFor below answers the same
        // way.
        return _conn.unwrap (iface);
    }

    public boolean isWrapperFor (Class iface)
        throws SQLException
    {
        return _conn.isWrapperFor (iface);
    }
}
