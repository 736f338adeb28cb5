/*
 * Checks that the listener and decorator classes named in a JDBCConfigurationImpl are applied to
 * the connections its data source hands out. Listener and Decorator record into three static lists
 * shared by every test, and setUp clears them first. The persistence-manager test clears them
 * again after building its schema, so only the persistence work is compared. Comparing SQL, what
 * the listener heard before each prepare, with PREPARED, what reached the decorator's proxy, shows
 * both saw the same statements in the same order. Two tests use HSQLDB memory databases named per
 * test; the third takes the first TestDB parameter.
 */
package kodo.jdbc.conf;

import com.belridex.jdbc.ConnectionDecorator;
import com.belridex.jdbc.DelegatingConnection;
import com.belridex.jdbc.JDBCListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.sql.DataSource;

import kodo.conf.TestLicense;
import kodo.jdbc.TestDB;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The listeners and decorators named in the configuration wrap every
 * connection.
 */
public class ConnectionTest
{
    /**
     * Static because the configuration creates Listener and Decorator itself from their class
     * names, leaving shared static state as the only way for the tests to see what they recorded.
     */
    static final List SQL = new ArrayList ();
    static final List DECORATED = new ArrayList ();
    static final List PREPARED = new ArrayList ();

    /**
     * Records the SQL prepared.
     */
    public static class Listener
        implements JDBCListener
    {
        public void beforePrepare (Connection conn, String sql)
        {
            SQL.add (sql);
        }
    }

    /**
     * Records the connections it is given, and wraps each one to record
     * the SQL prepared through it.
     */
    public static class Decorator
        implements ConnectionDecorator
    {
        public Connection decorate (final Connection conn)
        {
            DECORATED.add (conn);
            // The proxy implements only Connection. Any method whose name starts with "prepare"
            // records its first argument, the SQL string, before delegating to the wrapped
            // connection.
            return (Connection) Proxy.newProxyInstance (getClass ().
                getClassLoader (), new Class[]{ Connection.class },
                new InvocationHandler ()
                {
                    public Object invoke (Object proxy, Method m,
                        Object[] args)
                        throws Throwable
                    {
                        if (m.getName ().startsWith ("prepare"))
                            PREPARED.add (args[0]);
                        try
                        {
                            return m.invoke (conn, args);
                        }
                        catch (InvocationTargetException ite)
                        {
                            // Rethrowing the cause hands callers the driver's own exception
                            // instead of the reflective wrapper.
                            throw ite.getCause ();
                        }
                    }
                });
        }
    }

    @Before
    public void setUp ()
    {
        SQL.clear ();
        DECORATED.clear ();
        PREPARED.clear ();
    }

    private JDBCConfigurationImpl newConf (String db)
    {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl ();
        TestLicense.grant (conf);
        conf.setConnectionDriverName ("org.hsqldb.jdbc.JDBCDriver");
        conf.setConnectionURL ("jdbc:hsqldb:mem:" + db);
        conf.setConnectionUserName ("SA");
        conf.setConnectionPassword ("");
        conf.setJDBCListeners (Listener.class.getName ());
        conf.setConnectionDecorators (Decorator.class.getName ());
        return conf;
    }

    /**
     * Isolation first, then the listeners, then the decorators.
     */
    @Test
    public void testConnectionSetUp ()
        throws Exception
    {
        JDBCConfigurationImpl conf = newConf ("ConnectionTest1");
        conf.setTransactionIsolation ("serializable");
        Connection conn = conf.getDataSource (null).getConnection ();
        try
        {
            // One connection reached the decorator, and it was already a DelegatingConnection
            // rather than the driver's raw connection.
            assertEquals (1, DECORATED.size ());
            assertTrue (DECORATED.get (0) instanceof DelegatingConnection);
            assertEquals (Connection.TRANSACTION_SERIALIZABLE,
                conn.getTransactionIsolation ());
            conn.prepareStatement ("VALUES (1)").close ();
            // The statement just prepared is the last one the listener heard.
            assertEquals ("VALUES (1)", SQL.get (SQL.size () - 1));
            // Equal lists mean every statement prepared through the proxy was also heard by the
            // listener, in the same order.
            assertEquals (SQL, PREPARED);
        }
        finally
        {
            conn.close ();
            conf.close ();
        }
    }

    /**
     * A driver name that is a DataSource class is made and given the
     * connection properties.
     */
    @Test
    public void testDataSourceDriver ()
        throws Exception
    {
        JDBCConfigurationImpl conf = newConf ("ConnectionTest2");
        conf.setConnectionDriverName ("org.hsqldb.jdbc.JDBCDataSource");
        // URL, user and password are cleared, so the connection can only be configured through the
        // properties string given to the DataSource.
        conf.setConnectionURL (null);
        conf.setConnectionUserName (null);
        conf.setConnectionPassword (null);
        conf.setConnectionProperties
            ("URL=jdbc:hsqldb:mem:ConnectionTest2, User=SA, Password=\"\"");
        DataSource ds = conf.getDataSource (null);
        Connection conn = ds.getConnection ();
        try
        {
            assertEquals ("HSQL Database Engine", conn.getMetaData ().
                getDatabaseProductName ());
            // Decoration still applies when the driver is a DataSource class.
            assertEquals (1, DECORATED.size ());
        }
        finally
        {
            conn.close ();
            conf.close ();
        }
    }

    /**
     * The listener hears every statement of a persistence manager's work,
     * on connections the decorator has seen.
     */
    @Test
    public void testPersistenceManagerWork ()
        throws Exception
    {
        // params always puts hsql first, so this takes the in-process database whatever server
        // variables are set.
        TestDB db = (TestDB) ((Object[]) TestDB.params ().iterator ().
            next ())[1];
        JDBCConfigurationImpl conf = db.newConfiguration ();
        conf.setJDBCListeners (Listener.class.getName ());
        conf.setConnectionDecorators (Decorator.class.getName ());
        ClassLoader loader = TestDB.model (conf);
        ClassLoader old = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (loader);
        PersistenceManagerFactory pmf = TestDB.pmf (conf);
        try
        {
            // Clears whatever TestDB.model recorded while building the schema through this
            // configuration, so the assertions see only the persistence work below.
            setUp ();
            PersistenceManager pm = pmf.getPersistenceManager ();
            pm.currentTransaction ().begin ();
            pm.makePersistent (TestDB.create (loader, "Emp", new Object[]{
                "Ann", new Double (10) }));
            pm.currentTransaction ().commit ();
            pm.close ();

            pm = pmf.getPersistenceManager ();
            Iterator itr = pm.getExtent (Class.forName ("kodo.jdbcmodel.Emp",
                true, loader), true).iterator ();
            assertEquals ("Ann", TestDB.get (itr.next (), "name"));
            pm.close ();

            assertFalse (DECORATED.isEmpty ());
            // The decorator saw exactly the statements the listener heard during the insert and
            // the extent read.
            assertEquals (PREPARED, SQL);
            assertTrue (SQL.toString (), contains ("INSERT"));
            assertTrue (SQL.toString (), contains ("SELECT"));
        }
        finally
        {
            pmf.close ();
            Thread.currentThread ().setContextClassLoader (old);
        }
    }

    /**
     * Upper-cases each statement before the prefix test, so lower-case SQL such as "insert into"
     * still counts.
     */
    private static boolean contains (String word)
    {
        for (int i = 0; i < SQL.size (); i++)
            if (((String) SQL.get (i)).toUpperCase ().startsWith (word))
                return true;
        return false;
    }
}
