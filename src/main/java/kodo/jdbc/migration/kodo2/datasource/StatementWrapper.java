/*
 * Wraps a JDBC Statement so that queries hand back ResultSetWrapper objects, SQL is logged through
 * the owning DataSourceImpl, and execution failures are recorded on the ConnectionWrapper before
 * being rethrown. A wrapper may wrap another StatementWrapper; then closed checks walk down that
 * chain, and equality and hashing use the innermost statement. Each wrapper allows one open result
 * set at a time: executeQuery stores its wrapper in _rs and refuses to run again until that result
 * set is closed. The static Statistics.active counter rises when a non-wrapper statement is
 * wrapped and falls when that wrapper is first closed.
 */
package kodo.jdbc.migration.kodo2.datasource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import serp.util.Localizer;

/**
 * Statement wrapper that returns ResultSetWrappers.
 *
 */
public class StatementWrapper implements Statement {

    /**
     * The message bundle is looked up once per class load; the class object is resolved by name
     * through loadClass and cached in _stmtWrapperClass, which is still null when this initializer
     * runs.
     */
    private static Localizer _loc =
            Localizer.forPackage(StatementWrapper._stmtWrapperClass == null
                    ? (StatementWrapper._stmtWrapperClass =
                    loadClass("kodo.jdbc.migration.kodo2.datasource.StatementWrapper"))
                    : StatementWrapper._stmtWrapperClass);

    private final Statement _stmnt;
    /**
     * Set only when the wrapped statement is itself a StatementWrapper, so closed checks and base
     * lookups can follow the chain; null for a driver statement.
     */
    private final StatementWrapper _wrapper;
    final ConnectionWrapper _connectionWrapper;
    /**
     * The most recent result set returned by executeQuery; getResultSet returns this rather than
     * asking the driver, and close closes it.
     */
    ResultSetWrapper _rs;
    final DataSourceImpl _ds;
    final boolean _doLog;
    /**
     * Null while open; close stores a new exception whose stack trace marks where close happened,
     * and checkClosed chains it onto the error it throws.
     */
    private SQLException _closed = null;

    public StatementWrapper(DataSourceImpl ds,
                            ConnectionWrapper connectionWrapper,
                            Statement stmnt) throws SQLException {

        _stmnt = stmnt;
        _connectionWrapper = connectionWrapper;
        _ds = ds;
        // Fixed at construction, so a log writer set on the data source later does not change this
        // flag.
        _doLog = _ds.getLogWriter() != null;

        if (stmnt instanceof StatementWrapper) {
            _wrapper = (StatementWrapper) stmnt;
        } else {
            _wrapper = null;
            // Only driver statements are counted; a wrapper of a wrapper leaves the count alone,
            // matching the decrement condition in close.
            Statistics.active++;
        }
    }

    public boolean isClosed() {
        return _closed != null;
    }

    /**
     * Throws if this wrapper or any wrapper beneath it has been closed, so closing an inner
     * wrapper also blocks use of the outer one.
     */
    void checkClosed() throws SQLException {
        if (_closed != null) {
            SQLException cle = new SQLException(_loc.get("statement-closed"));
            cle.setNextException(_closed);

            throw cle;
        }
        if (_wrapper != null) {
            _wrapper.checkClosed();
        }
    }

    public Statement getStatement() {
        return _stmnt;
    }

    public void checkResultSetClosed()
            throws SQLException {
        // A result set that was never produced or has been closed lets execution go on; an open
        // one blocks a new query on this statement.
        if (_rs != null && !_rs.isClosed()) {
            throw new SQLException(_loc.get("resultset-open"));
        }
    }

    public Statement getBaseStatement() {
        if (_wrapper != null) {
            return _wrapper.getBaseStatement();
        }
        return _stmnt;
    }

    public int hashCode() {
        return getBaseStatement().hashCode();
    }

    /**
     * Comparison is done on base statements, so a wrapper equals the raw statement it wraps and
     * any other wrapper chain over it; with outer wrapper A over wrapper B over statement S,
     * A.equals(S) and A.equals(B) are both true, consistent with hashCode.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Statement)) {
            return false;
        }
        if (other instanceof StatementWrapper) {
            other = ((StatementWrapper) other).getBaseStatement();
        }

        return getBaseStatement().equals(other);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // Logging runs before the closed checks, so the SQL is logged even when the call then
        // fails because the statement or its result set is closed.
        if (_ds.isLogging(true))
            _ds.log(sql, getConnection(), true);
        checkClosed();
        checkResultSetClosed();
        try {
            // If the driver throws, this assignment is skipped and _rs is set only from what
            // checkExecuteQueryBugs returns.
            return _rs = new ResultSetWrapper(_stmnt.executeQuery(sql), this);
        } catch (SQLException e) {
            return _rs = checkExecuteQueryBugs(e);
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        if (_ds.isLogging(true))
            _ds.log(sql, getConnection(), true);
        checkClosed();
        try {
            return _stmnt.executeUpdate(sql);
        } catch (SQLException e) {
            _connectionWrapper.addError(e);
            throw e;
        }
    }

    public boolean execute(String sql) throws SQLException {
        if (_ds.isLogging(true))
            _ds.log(sql, getConnection(), true);
        checkClosed();
        try {
            return _stmnt.execute(sql);
        } catch (SQLException e) {
            _connectionWrapper.addError(e);
            throw e;
        }
    }

    public void close() throws SQLException {
        try {
            try {
                // On an already-closed wrapper getResultSet throws; the empty catch swallows that
                // so close can be repeated.
                ResultSet rs = getResultSet();
                if (rs != null) rs.close();
            } catch (Exception e) {
            }
            _stmnt.close();
        } finally {
            // isClosed is read before _closed is set, so only the first close decrements the
            // counter, even when the driver's close throws.
            if (!isClosed() && !(_wrapper instanceof StatementWrapper))
                Statistics.active--;
            _closed = new SQLException();
        }
    }

    public int getMaxFieldSize() throws SQLException {
        checkClosed();
        return _stmnt.getMaxFieldSize();
    }

    public void setMaxFieldSize(int max) throws SQLException {
        checkClosed();
        _stmnt.setMaxFieldSize(max);
    }

    public int getMaxRows() throws SQLException {
        checkClosed();
        return _stmnt.getMaxRows();
    }

    public void setMaxRows(int max) throws SQLException {
        checkClosed();
        _stmnt.setMaxRows(max);
    }

    public void setEscapeProcessing(boolean enable)
            throws SQLException {
        checkClosed();
        _stmnt.setEscapeProcessing(enable);
    }

    public int getQueryTimeout() throws SQLException {
        checkClosed();
        return _stmnt.getQueryTimeout();
    }

    public void setQueryTimeout(int seconds)
            throws SQLException {
        checkClosed();
        _stmnt.setQueryTimeout(seconds);
    }

    public void cancel() throws SQLException {
        checkClosed();
        _stmnt.cancel();
    }

    /**
     * Warnings, fetch settings, batch methods and getConnection forward straight to the driver
     * without a closed check.
     */
    public SQLWarning getWarnings() throws SQLException {
        return _stmnt.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        _stmnt.clearWarnings();
    }

    public void setCursorName(String name) throws SQLException {
        checkClosed();
        _stmnt.setCursorName(name);
    }

    public ResultSet getResultSet() throws SQLException {
        checkClosed();
        return _rs;
    }

    public int getUpdateCount() throws SQLException {
        checkClosed();
        return _stmnt.getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException {
        checkClosed();
        return _stmnt.getMoreResults();
    }

    public void setFetchDirection(int direction)
            throws SQLException {
        _stmnt.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return _stmnt.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        _stmnt.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return _stmnt.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException {
        return _stmnt.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException {
        return _stmnt.getResultSetType();
    }

    public void addBatch(String sql) throws SQLException {
        _stmnt.addBatch(sql);
    }

    public void clearBatch() throws SQLException {
        _stmnt.clearBatch();
    }

    /**
     * Batch failures are recorded on the connection wrapper like other execution errors, then
     * rethrown unchanged.
     */
    public int[] executeBatch() throws SQLException {
        try {
            return _stmnt.executeBatch();
        } catch (SQLException e) {
            _connectionWrapper.addError(e);
            throw e;
        }
    }

    public Connection getConnection() throws SQLException {
        return _stmnt.getConnection();
    }

    /**
     * The JDBC 3 overloads throw the unchecked UnsupportedOperationException rather than a
     * SQLException.
     */
    public boolean getMoreResults(int current) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(String sql, int[] columnIndexes)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(String sql, String[] columnNames)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean execute(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean execute(String sql, int[] columnIndexes)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean execute(String sql, String[] columnNames)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int getResultSetHoldability() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Only an exception whose class name matches the PostgreSQL driver's is recovered, by wrapping
     * the statement's current result set; if there is none, that exception is rethrown without
     * being recorded on the connection. Every other exception is recorded and rethrown.
     */
    public ResultSetWrapper checkExecuteQueryBugs(SQLException e)
            throws SQLException {
        // for postgres, fall back to the statement's current result set
        // if there is one
        if (e.getClass().getName().equals("org.postgresql.util.PSQLException")) {
            ResultSet rs = _stmnt.getResultSet();
            if (rs == null)
                throw e;
            else
                return new ResultSetWrapper(rs, this);
        } else {
            _connectionWrapper.addError(e);
            throw e;
        }
    }

    public static class Statistics {
        /**
         * Shared by all instances; incremented in the constructor and decremented in close.
         */
        public static int active = 0;
    }

    static Class _stmtWrapperClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns a missing class into an Error, since this runs from a static initializer that
            // cannot throw checked exceptions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /*
     * The methods added to the interface since JDBC 3 delegate to the
     * wrapped statement.
     */

    public void closeOnCompletion ()
        throws SQLException
    {
        _stmnt.closeOnCompletion ();
    }

    public boolean isCloseOnCompletion ()
        throws SQLException
    {
        return _stmnt.isCloseOnCompletion ();
    }

    public boolean isPoolable ()
        throws SQLException
    {
        return _stmnt.isPoolable ();
    }

    public boolean isWrapperFor (Class iface)
        throws SQLException
    {
        // True if the wrapped statement is an instance of the interface or reports that it wraps
        // one; this wrapper's own type is not considered.
        return iface.isInstance (_stmnt) || _stmnt.isWrapperFor (iface);
    }

    public void setPoolable (boolean flag)
        throws SQLException
    {
        _stmnt.setPoolable (flag);
    }

    public Object unwrap (Class iface)
        throws SQLException
    {
        // Returns this wrapper when it already implements the interface, otherwise lets the
        // wrapped statement unwrap.
        return (iface.isInstance (this)) ? this : _stmnt.unwrap (iface);
    }
}
