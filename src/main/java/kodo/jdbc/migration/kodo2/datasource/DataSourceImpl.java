/*
 * Pools JDBC connections in a list of idle entries, with each entry tagged by its credentials and
 * the time it was returned. getConnection reuses a matching idle entry, and may test it first.
 * When none matches, newConnection loads the driver and opens a new one, optionally wrapped in a
 * statement cache. close(PoolConnection) puts a healthy connection back, or destroys it. All list
 * access is synchronized on _free, and the two Log channels serve both the pool and its
 * connections.
 */
package kodo.jdbc.migration.kodo2.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * A pooling data source over a JDBC driver. Connections come wrapped so
 * that their SQL is logged, their prepared statements optionally cached,
 * and closing them returns them to the pool.
 */
public class DataSourceImpl
    implements DataSource
{
    private static final Localizer _loc = Localizer.forPackage
        (DataSourceImpl.class);

    private String _url = null;
    private String _driverName = null;
    /**
     * Loaded from _driverName on the first connect and kept, so later connects skip the class
     * lookup; setting it directly bypasses the name.
     */
    private Class _driverClass = null;
    private String _user = null;
    private String _password = null;
    private Properties _driverProps = null;
    /**
     * Bounds only the idle entries kept by close; newConnection opens connections without checking
     * any count.
     */
    private int _maxPool = 10;
    private int _loginTimeout = 0;
    private int _testTimeout = 0;
    private int _stmntCacheMax = 0;
    private Log _sqlLog = null;
    private Log _jdbcLog = null;
    private PrintWriter _logWriter = null;

    /**
     * Idle connections, each as {PoolConnection, Long time of return}.
     */
    private final LinkedList _free = new LinkedList ();

    public void setConnectionURL (String url)
    {
        _url = url;
    }

    public void setConnectionDriverName (String name)
    {
        _driverName = name;
    }

    public void setConnectionDriverClass (Class cls)
    {
        _driverClass = cls;
    }

    public void setConnectionUserName (String user)
    {
        _user = user;
    }

    public void setConnectionPassword (String password)
    {
        _password = password;
    }

    /**
     * Extra properties for the driver; may be null.
     */
    public void setDriverProperties (Properties props)
    {
        _driverProps = props;
    }

    /**
     * Accepted for the old settings; the pool opens connections only on
     * demand.
     */
    public void setMinPool (int min)
    {
    }

    /**
     * The most idle connections kept.
     */
    public void setMaxPool (int max)
    {
        _maxPool = max;
    }

    /**
     * Seconds a connection may idle before it is tested on reuse; 0 or
     * less never tests.
     */
    public void setConnectionTestTimeout (int seconds)
    {
        _testTimeout = seconds;
    }

    /**
     * The size of each connection's prepared statement cache; 0 or less
     * caches none.
     */
    public void setStatementCacheMax (int max)
    {
        _stmntCacheMax = max;
    }

    public void setSQLLog (Log log)
    {
        _sqlLog = log;
    }

    public void setJDBCLog (Log log)
    {
        _jdbcLog = log;
    }

    public Connection getConnection ()
        throws SQLException
    {
        return getConnection (_user, _password);
    }

    /**
     * An idle connection of the same credentials, or a new one.
     */
    public Connection getConnection (String user, String password)
        throws SQLException
    {
        JDBCConnectionRequestInfo cri = new JDBCConnectionRequestInfo (user,
            password);
        long now = System.currentTimeMillis ();
        synchronized (_free)
        {
            // Scans from the head, and close appends at the tail, so the longest-idle match is
            // reused first; entries with other credentials are skipped and left in place.
            for (Iterator itr = _free.iterator (); itr.hasNext ();)
            {
                Object[] entry = (Object[]) itr.next ();
                PoolConnection pc = (PoolConnection) entry[0];
                if (!cri.equals (pc.getConnectionRequestInfo ()))
                    continue;
                // Removed before any test, so an entry that fails its test is dropped rather than
                // kept for the next caller.
                itr.remove ();
                // Tested only when idle past the timeout, for example with a 30 second timeout and
                // 45 seconds idle, 45000 > 30000 ms, so isValid(30) runs; a dead connection is
                // closed and the scan goes on.
                if (_testTimeout > 0 && now - ((Long) entry[1]).longValue ()
                    > _testTimeout * 1000L && !pc.getConnection ().isValid
                    (_testTimeout))
                {
                    destroy (pc);
                    continue;
                }
                return pc;
            }
        }
        // Reached when no idle entry matched or every match failed its test.
        return newConnection (cri);
    }

    private PoolConnection newConnection (JDBCConnectionRequestInfo cri)
        throws SQLException
    {
        Driver driver;
        try
        {
            if (_driverClass == null)
                _driverClass = Class.forName (_driverName);
            // A fresh driver instance is made on each connect; any load or instantiation failure
            // surfaces as an SQLException that wraps it.
            driver = (Driver) _driverClass.newInstance ();
        }
        catch (Exception e)
        {
            throw new SQLException (_loc.get ("bad-driver", _driverName), e);
        }
        // Copied so that the configured properties are never changed; user and password from the
        // request override any same-named driver properties.
        Properties props = new Properties ();
        if (_driverProps != null)
            props.putAll (_driverProps);
        if (cri.getUserName () != null)
            props.setProperty ("user", cri.getUserName ());
        if (cri.getPassword () != null)
            props.setProperty ("password", cri.getPassword ());
        Connection conn = driver.connect (_url, props);
        // Under JDBC, connect returns null when the driver does not accept the URL.
        if (conn == null)
            throw new SQLException (_loc.get ("bad-url", _url, _driverName));
        // The cache wraps the raw connection beneath the pool wrapper, so each pooled connection
        // keeps its own cache.
        if (_stmntCacheMax > 0)
            conn = new PreparedStatementCache (this, _stmntCacheMax).
                newCacheAwareConnection (conn);
        PoolConnection pc = new PoolConnection (conn, cri, this);
        if (isLogging (false))
            log (_loc.get ("conn-open", _url), pc, false);
        return pc;
    }

    /**
     * Return the connection to the pool, or close it if it met errors,
     * is closed, or the pool is full. Open work is rolled back.
     */
    public void close (PoolConnection pc)
        throws SQLException
    {
        Connection conn = pc.getConnection ();
        synchronized (_free)
        {
            // Returns at once if the connection is already idle, so closing it twice cannot pool
            // it twice.
            for (Iterator itr = _free.iterator (); itr.hasNext ();)
                if (((Object[]) itr.next ())[0] == pc)
                    return;
            if (!pc.hasErrors () && !conn.isClosed ()
                && _free.size () < _maxPool)
            {
                // Rolls back any open transaction, so the next user does not inherit uncommitted
                // work.
                if (!conn.getAutoCommit ())
                    conn.rollback ();
                _free.add (new Object[]{ pc, new Long
                    (System.currentTimeMillis ()) });
                return;
            }
        }
        // Reached outside the lock, when the connection had errors, was closed, or the idle list
        // was full.
        destroy (pc);
    }

    /**
     * Close all idle connections.
     */
    public void close ()
        throws SQLException
    {
        synchronized (_free)
        {
            while (!_free.isEmpty ())
                destroy ((PoolConnection) ((Object[]) _free.removeFirst ())
                    [0]);
        }
    }

    private void destroy (PoolConnection pc)
        throws SQLException
    {
        if (isLogging (false))
            log (_loc.get ("conn-close"), pc, false);
        // Checked first, so destroying an already closed connection only logs.
        if (!pc.getConnection ().isClosed ())
            pc.getConnection ().close ();
    }

    /**
     * Whether the SQL (true) or JDBC (false) channel logs.
     */
    public boolean isLogging (boolean sql)
    {
        Log log = sql ? _sqlLog : _jdbcLog;
        return log != null && log.isInfoEnabled ();
    }

    public boolean isTraceEnabled (boolean sql)
    {
        Log log = sql ? _sqlLog : _jdbcLog;
        return log != null && log.isTraceEnabled ();
    }

    /**
     * Log to the SQL (true) or JDBC (false) channel, naming the connection.
     */
    public void log (String msg, Connection conn, boolean sql)
    {
        Log log = sql ? _sqlLog : _jdbcLog;
        if (log != null)
            log.info ("<" + System.identityHashCode (conn) + "> " + msg);
    }

    public void warn (String msg, Connection conn, Exception e, boolean sql)
    {
        Log log = sql ? _sqlLog : _jdbcLog;
        if (log != null)
            log.warn ("<" + System.identityHashCode (conn) + "> " + msg, e);
    }

    public PrintWriter getLogWriter ()
    {
        return _logWriter;
    }

    public void setLogWriter (PrintWriter out)
    {
        _logWriter = out;
    }

    public void setLoginTimeout (int seconds)
        throws SQLException
    {
        _loginTimeout = seconds;
    }

    public int getLoginTimeout ()
    {
        return _loginTimeout;
    }

    public Logger getParentLogger ()
        throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException ();
    }

    public Object unwrap (Class iface)
        throws SQLException
    {
        // Only this object itself can be unwrapped; no delegate is exposed.
        if (iface.isInstance (this))
            return this;
        throw new SQLException (_loc.get ("not-wrapper", iface));
    }

    public boolean isWrapperFor (Class iface)
    {
        return iface.isInstance (this);
    }
}
