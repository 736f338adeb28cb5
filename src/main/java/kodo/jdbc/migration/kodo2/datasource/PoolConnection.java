/*
 * Wraps a pooled JDBC connection so that statements from its two createStatement overloads log
 * each SQL string through the owning DataSourceImpl before running it, and record any SQLException
 * on the connection wrapper before rethrowing it. The request info given at construction is kept
 * only so callers can read it back. Closing does not close the physical connection; it passes this
 * wrapper back to the data source's close method.
 */
package kodo.jdbc.migration.kodo2.datasource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import serp.util.Localizer;

/**
 * Connection wrapper handed out by the data source. Statements created
 * through it log their SQL via the owning data source, and calling
 * {@link #close} hands the connection back to that data source.
 */
class PoolConnection
    extends ConnectionWrapper {
    
    private static Localizer _loc = Localizer.forPackage(PoolConnection.class);
    
    /**
     * Same data source that is passed to the superclass; it decides whether to log and receives
     * this wrapper on close.
     */
    private final DataSourceImpl _source;
    private final JDBCConnectionRequestInfo _cri;
    private final LinkedList _listeners = new LinkedList();
    
    protected PoolConnection(Connection conn, JDBCConnectionRequestInfo cri,
        DataSourceImpl source)
        throws SQLException {
        
        super (source, conn);
        _cri = cri;
        _source = source;
    }
    
    public DataSourceImpl getDataSource() {
        return _source;
    }
    
    public JDBCConnectionRequestInfo getConnectionRequestInfo() {
        return _cri;
    }
    
    public Statement createStatement()
    throws SQLException {
        // The driver statement is wrapped so that each execute call goes through PoolStatement's
        // logging and error recording.
        Statement stmnt = getConnection().createStatement();
        return new PoolStatement(_source, this, stmnt);
    }
    
    public Statement createStatement(int type, int concurrency)
    throws SQLException {
        Statement stmnt = getConnection().createStatement(type,concurrency);
        return new PoolStatement(_source, this, stmnt);
    }
    
    /**
     * Closes this connection instance by handing it back to the data source.
     */
    public void close()
    throws SQLException {
        // Hands this wrapper, not the underlying connection, to the data source, which decides
        // what happens to the physical connection.
        _source.close(this);
    }
    
    /**
     * Inner rather than static so it can reach _source and pass the enclosing PoolConnection to
     * the log call.
     */
    private class PoolStatement extends StatementWrapper
    {
        
        public PoolStatement(DataSourceImpl ds, ConnectionWrapper cw, Statement stmnt)
        throws SQLException
        {
            super (ds, cw, stmnt);
        }
        
        public ResultSet executeQuery(String sql)
        throws SQLException {
            // The log call is made only when the data source reports logging as enabled.
            if (_source.isLogging(true))
                _source.log (sql, PoolConnection.this, true);
            try {
                return getStatement().executeQuery(sql);
            } catch(SQLException e) {
                // The error is recorded on the connection wrapper first, and the caller still
                // receives the same exception.
                _connectionWrapper.addError(e);
                throw e;
            }
        }
        
        public int executeUpdate(String sql)
        throws SQLException {
            if (_source.isLogging(true))
                _source.log (sql, PoolConnection.this, true);
            try {
                return getStatement().executeUpdate(sql);
            } catch(SQLException e) {
                _connectionWrapper.addError(e);
                throw e;
            }
        }
        
        public boolean execute(String sql)
        throws SQLException {
            if (_source.isLogging(true))
                _source.log (sql, PoolConnection.this, true);
            try {
                return getStatement().execute(sql);
            } catch(SQLException e) {
                _connectionWrapper.addError(e);
                throw e;
            }
        }
    }
}
