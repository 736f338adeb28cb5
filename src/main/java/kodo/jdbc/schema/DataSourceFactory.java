/*
 * Builds the JDBC data sources for a configuration and the wrappers placed around them.
 * createDataSource reads the primary or the second connection settings and loads the named class.
 * A DataSource class is configured from the properties string and returned as is. A Driver, or no
 * class at all, goes into a DriverDataSource that connects directly. configureDataSource and
 * defaultsDataSource stack WrapperDataSource layers over that source, and closeDataSource walks
 * back down those layers to close the innermost source.
 */
package kodo.jdbc.schema;

import com.belridex.conf.Configurations;
import com.belridex.jdbc.ConnectionDecorator;
import com.belridex.jdbc.DelegatingConnection;
import com.belridex.jdbc.JDBCListener;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.runtime.KodoHelper;

import serp.util.Localizer;

/**
 * Builds the data sources of a configuration: one over a JDBC driver (or a
 * named DataSource class), the wrapper that sets up each connection, and
 * views with default credentials.
 */
public class DataSourceFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (DataSourceFactory.class);

    /**
     * A data source from the configured driver name, URL, credentials and
     * connection properties; the <code>2</code> set when
     * <code>factory2</code>.
     */
    public static DataSource createDataSource (JDBCConfiguration conf,
        boolean factory2)
    {
        String driver = (factory2) ? conf.getConnection2DriverName ()
            : conf.getConnectionDriverName ();
        String url = (factory2) ? conf.getConnection2URL ()
            : conf.getConnectionURL ();
        String user = (factory2) ? conf.getConnection2UserName ()
            : conf.getConnectionUserName ();
        String pass = (factory2) ? conf.getConnection2Password ()
            : conf.getConnectionPassword ();
        String props = (factory2) ? conf.getConnection2Properties ()
            : conf.getConnectionProperties ();

        Object obj = null;
        // A null or blank driver name loads nothing, so obj stays null and the result is a
        // DriverDataSource that looks up its driver through DriverManager by URL.
        if (driver != null && driver.trim ().length () > 0)
        {
            try
            {
                // Passing true runs the class's static initializers while it loads.
                Class cls = Class.forName (driver.trim (), true,
                    DataSourceFactory.class.getClassLoader ());
                // The class needs a public no-argument constructor. A missing class, a missing
                // constructor or a throwing constructor all surface as the same
                // IllegalArgumentException, with the cause attached.
                obj = cls.getConstructor ().newInstance ();
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException (_loc.get ("bad-driver",
                    driver), e);
            }
        }
        if (obj instanceof DataSource)
        {
            // For a DataSource class, the properties string configures the instance itself instead
            // of becoming driver connection info.
            Configurations.configureInstance (obj, conf, props);
            return (DataSource) obj;
        }
        // Null falls through to the driver path. Any other class that is neither a DataSource nor
        // a Driver is rejected.
        if (obj != null && !(obj instanceof Driver))
            throw new IllegalArgumentException (_loc.get ("bad-driver",
                driver));

        // Without a properties string, info stays empty and the driver gets only the user and
        // password.
        Properties info = new Properties ();
        if (props != null && props.trim ().length () > 0)
            info.putAll (Configurations.parseProperties (props));
        return new DriverDataSource ((Driver) obj, url, user, pass, info);
    }

    /**
     * Wrap the given data source so that each connection gets the
     * configured isolation, listeners, decorators and the dictionary's
     * decoration, in that order.
     */
    public static DataSource configureDataSource (DataSource ds,
        JDBCConfiguration conf, boolean factory2)
    {
        return new ConfiguringDataSource (ds, conf);
    }

    /**
     * A view of the given data source whose <code>getConnection ()</code>
     * uses the given credentials, when either is set.
     */
    public static DataSource defaultsDataSource (DataSource ds, String user,
        String pass)
    {
        // With both credentials null, the source comes back unwrapped. If either one is set, it is
        // wrapped, even when the other is null.
        if (user == null && pass == null)
            return ds;
        return new DefaultsDataSource (ds, user, pass);
    }

    /**
     * Close the given data source, or the one it wraps, if it can be
     * closed; failures are ignored.
     */
    public static void closeDataSource (DataSource ds)
    {
        // Peels off every wrapper layer. For a DefaultsDataSource over a ConfiguringDataSource
        // over a DriverDataSource, the loop stops at the DriverDataSource, so only the innermost
        // source is closed.
        while (ds instanceof WrapperDataSource)
            ds = ((WrapperDataSource) ds).getDelegate ();
        try
        {
            KodoHelper.close (ds);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Base of the data sources here: plain logging and wrapper members.
     */
    abstract static class AbstractDataSource
        implements DataSource
    {
        private PrintWriter _log = null;
        private int _timeout = 0;

        public Connection getConnection ()
            throws SQLException
        {
            // Both credentials null mean "use the defaults". DriverDataSource reads this as its
            // configured user and password, and ConfiguringDataSource reads it as the delegate's
            // own no-argument call.
            return getConnection (null, null);
        }

        public PrintWriter getLogWriter ()
        {
            return _log;
        }

        public void setLogWriter (PrintWriter log)
        {
            _log = log;
        }

        public int getLoginTimeout ()
        {
            return _timeout;
        }

        public void setLoginTimeout (int timeout)
        {
            _timeout = timeout;
        }

        public Logger getParentLogger ()
            throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException ();
        }

        public Object unwrap (Class iface)
            throws SQLException
        {
            // Only this object is offered. A wrapper does not unwrap to its delegate, and an
            // unmatched interface throws with the interface name.
            if (iface.isInstance (this))
                return this;
            throw new SQLException (iface.getName ());
        }

        public boolean isWrapperFor (Class iface)
        {
            return iface.isInstance (this);
        }
    }

    /**
     * Connects through a driver, or the DriverManager when none is named.
     */
    static class DriverDataSource
        extends AbstractDataSource
    {
        private final Driver _driver;
        private final String _url;
        private final String _user;
        private final String _pass;
        private final Properties _info;

        DriverDataSource (Driver driver, String url, String user, String pass,
            Properties info)
        {
            _driver = driver;
            _url = url;
            _user = user;
            _pass = pass;
            _info = info;
        }

        public Connection getConnection (String user, String pass)
            throws SQLException
        {
            // A fresh copy on each call keeps the per-call user and password out of the shared
            // _info.
            Properties info = new Properties ();
            info.putAll (_info);
            // The stored credentials apply only when both arguments are null. A call with only a
            // user, for example, sends no password at all, not the configured one.
            if (user == null && pass == null)
            {
                user = _user;
                pass = _pass;
            }
            if (user != null)
                info.setProperty ("user", user);
            if (pass != null)
                info.setProperty ("password", pass);

            // With no driver object, DriverManager picks a registered driver that accepts the URL,
            // and throws SQLException if there is none.
            Driver driver = (_driver != null) ? _driver
                : DriverManager.getDriver (_url);
            Connection conn = driver.connect (_url, info);
            // Driver.connect returns null when the driver does not accept the URL, which is turned
            // into an exception here.
            if (conn == null)
                throw new SQLException (_loc.get ("no-connect", _url));
            return conn;
        }
    }

    /**
     * A data source that hands its calls to another.
     */
    abstract static class WrapperDataSource
        extends AbstractDataSource
    {
        private final DataSource _ds;

        WrapperDataSource (DataSource ds)
        {
            _ds = ds;
        }

        DataSource getDelegate ()
        {
            return _ds;
        }
    }

    /**
     * Sets up each connection of the wrapped data source.
     */
    static class ConfiguringDataSource
        extends WrapperDataSource
    {
        private final JDBCConfiguration _conf;

        ConfiguringDataSource (DataSource ds, JDBCConfiguration conf)
        {
            super (ds);
            _conf = conf;
        }

        public Connection getConnection (String user, String pass)
            throws SQLException
        {
            // The no-argument form is forwarded as such, so a DefaultsDataSource below this one
            // can still supply its credentials.
            Connection conn = (user == null && pass == null)
                ? getDelegate ().getConnection ()
                : getDelegate ().getConnection (user, pass);
            try
            {
                // If setting up the connection fails, the raw connection is closed before the
                // error is rethrown, so it is not leaked.
                return configure (conn);
            }
            catch (SQLException se)
            {
                conn.close ();
                throw se;
            }
            catch (RuntimeException re)
            {
                conn.close ();
                throw re;
            }
        }

        private Connection configure (Connection conn)
            throws SQLException
        {
            int iso = _conf.getTransactionIsolationConstant ();
            // -1 means no isolation is configured, and the driver's default is kept.
            if (iso != -1)
                conn.setTransactionIsolation (iso);

            JDBCListener[] listeners = _conf.getJDBCListenerInstances ();
            // Listeners wrap the connection first, so every decorator below sees the listening
            // connection.
            if (listeners != null && listeners.length > 0)
                conn = new DelegatingConnection (conn, listeners);

            ConnectionDecorator[] decs =
                _conf.getConnectionDecoratorInstances ();
            // Each decorator wraps the previous result, so the last decorator in the array ends up
            // outermost, just beneath the dictionary's own decoration.
            for (int i = 0; decs != null && i < decs.length; i++)
                conn = decs[i].decorate (conn);

            // looked up now: the dictionary is built from the raw factory
            return _conf.getDBDictionaryInstance ().decorate (conn);
        }
    }

    /**
     * Gives default credentials to <code>getConnection ()</code>.
     */
    static class DefaultsDataSource
        extends WrapperDataSource
    {
        private final String _user;
        private final String _pass;

        DefaultsDataSource (DataSource ds, String user, String pass)
        {
            super (ds);
            _user = user;
            _pass = pass;
        }

        public Connection getConnection ()
            throws SQLException
        {
            // The stored defaults are passed even when one of them is null.
            return getDelegate ().getConnection (_user, _pass);
        }

        public Connection getConnection (String user, String pass)
            throws SQLException
        {
            // Explicit credentials pass straight through, including both null.
            return getDelegate ().getConnection (user, pass);
        }
    }
}
