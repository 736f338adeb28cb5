package kodo.jdbc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;

/**
 * Test fixture: the databases of the JDBC tests. HSQLDB runs in process;
 * MariaDB and PostgreSQL are the servers of <code>.ci/dbs.sh</code>, found
 * through its KODO_* variables. Each configuration gets a fresh database,
 * dropped when the JVM exits.
 */
public class TestDB
{
    /**
     * The model classes of kodo.jdbcmodel (test resources).
     */
    public static final String[] MODEL = new String[]{
        "kodo.jdbcmodel.Dept", "kodo.jdbcmodel.Address", "kodo.jdbcmodel.Emp",
        "kodo.jdbcmodel.Manager", "kodo.jdbcmodel.Temp",
        "kodo.jdbcmodel.Project", "kodo.jdbcmodel.ProjectId",
        "kodo.jdbcmodel.Item" };

    /**
     * Appended to every MySQL URL, both for the test databases and for the administrative
     * connection.
     */
    private static final String MYSQL_OPTS = "?useSSL=false"
        + "&allowPublicKeyRetrieval=true&nullDatabaseMeansCurrent=true";
    /**
     * Pairs of {TestDB, database name} to drop at JVM exit; guarded by its own monitor.
     */
    private static final List _drops = new ArrayList ();
    private static int _count = 0;

    private final String _name;
    private final String _driver;
    private final String _url;

    private TestDB (String name, String driver, String url)
    {
        _name = name;
        _driver = driver;
        _url = url;
    }

    /**
     * JUnit parameters <code>{name, TestDB}</code>: hsql, then mysql and
     * postgres when dbs.sh has set their variables (required when CI=true).
     */
    public static Collection params ()
    {
        List params = new ArrayList ();
        // HSQLDB always comes first, so taking the first parameter never needs a server.
        params.add (new Object[]{ "hsql", new TestDB ("hsql",
            "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:") });
        String[][] servers = new String[][]{
            { "mysql", "com.mysql.cj.jdbc.Driver", "KODO_MYSQL_URL" },
            { "postgres", "org.postgresql.Driver", "KODO_PG_URL" } };
        for (int i = 0; i < servers.length; i++)
        {
            String url = System.getenv (servers[i][2]);
            // An empty variable counts as unset; on CI a missing server fails the run instead of
            // being skipped.
            if (url != null && url.length () > 0)
                params.add (new Object[]{ servers[i][0], new TestDB
                    (servers[i][0], servers[i][1], url) });
            else if ("true".equals (System.getenv ("CI")))
                throw new IllegalStateException (servers[i][2] + " is not "
                    + "set: source .ci/dbs.sh before the tests");
        }
        return params;
    }

    /**
     * hsql, mysql or postgres.
     */
    public String getName ()
    {
        return _name;
    }

    public String toString ()
    {
        return _name;
    }

    /**
     * A licensed configuration on a new, empty database.
     */
    public JDBCConfigurationImpl newConfiguration ()
        throws SQLException
    {
        String db = newDatabase ();
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl ();
        TestLicense.grant (conf);
        conf.setConnectionDriverName (_driver);
        if ("hsql".equals (_name))
        {
            // An HSQLDB memory database exists as soon as its URL is used, so the name alone makes
            // a new one.
            conf.setConnectionURL (_url + db);
            conf.setConnectionUserName ("SA");
            conf.setConnectionPassword ("");
        }
        else
        {
            // The server variable must end just before the database name, since the name is
            // appended to it.
            conf.setConnectionURL (_url + db + ("mysql".equals (_name)
                ? MYSQL_OPTS : ""));
            conf.setConnectionUserName (System.getenv ("KODO_DB_USER"));
            conf.setConnectionPassword (System.getenv ("KODO_DB_PASS"));
        }
        return conf;
    }

    /**
     * Create a database of a new name on the server (none for HSQLDB,
     * whose memory databases come with their URL) and return the name.
     */
    private String newDatabase ()
        throws SQLException
    {
        String db;
        synchronized (TestDB.class)
        {
            // The process id keeps concurrent JVMs on one machine apart, and the counter keeps
            // databases within a JVM apart: for example pid 4711 and the third database give
            // kodo_4711_3.
            db = "kodo_" + ProcessHandle.current ().pid () + "_" + ++_count;
        }
        if ("hsql".equals (_name))
            return db;

        // The database is recorded only after CREATE succeeds, so no drop is ever attempted for
        // one that failed.
        admin ("CREATE DATABASE " + db);
        synchronized (_drops)
        {
            // The shutdown hook is registered once, with the first database recorded.
            if (_drops.isEmpty ())
                Runtime.getRuntime ().addShutdownHook (new Thread ()
                {
                    public void run ()
                    {
                        dropAll ();
                    }
                });
            _drops.add (new Object[]{ this, db });
        }
        return db;
    }

    /**
     * Drop the databases made in this JVM.
     */
    private static void dropAll ()
    {
        synchronized (_drops)
        {
            for (Iterator itr = _drops.iterator (); itr.hasNext ();)
            {
                Object[] drop = (Object[]) itr.next ();
                TestDB test = (TestDB) drop[0];
                try
                {
                    // IF EXISTS tolerates databases already gone; on PostgreSQL, FORCE also ends
                    // any connections still open to the database.
                    test.admin ("DROP DATABASE IF EXISTS " + drop[1]
                        + ("postgres".equals (test._name) ? " WITH (FORCE)"
                        : ""));
                }
                catch (SQLException se)
                {
                }
            }
        }
    }

    /**
     * Run a statement through the server's administrative database.
     */
    private void admin (String sql)
        throws SQLException
    {
        // MySQL connects with no database named; PostgreSQL connects to its "postgres" database.
        String url = ("mysql".equals (_name)) ? _url + MYSQL_OPTS
            : _url + "postgres";
        try (Connection conn = DriverManager.getConnection (url,
            System.getenv ("KODO_DB_USER"), System.getenv ("KODO_DB_PASS"));
            Statement stmnt = conn.createStatement ())
        {
            stmnt.execute (sql);
        }
    }

    /**
     * The enhanced kodo.jdbcmodel in a directory of this configuration's
     * own, mapped by the mapping tool's refresh (which writes
     * package.mapping there and builds the schema). Use the returned loader
     * as the thread's context loader while working with the model.
     */
    public static ClassLoader model (JDBCConfiguration conf)
        throws Exception
    {
        URLClassLoader enhanced = (URLClassLoader) TestModel.loader
            ("kodo.jdbcmodel", MODEL);
        Path from = new File (enhanced.getURLs ()[0].toURI ()).toPath ();
        final Path to = TestModel.tempDir ("jdbcmodel").toPath ();
        // Copied so that package.mapping is written in this configuration's own directory; the
        // walk visits each directory before its contents, so the targets exist before files are
        // copied.
        try (Stream s = Files.walk (from))
        {
            for (Iterator itr = s.iterator (); itr.hasNext ();)
            {
                Path p = (Path) itr.next ();
                Path dest = to.resolve (from.relativize (p).toString ());
                if (Files.isDirectory (p))
                    Files.createDirectories (dest);
                else
                    Files.copy (p, dest);
            }
        }
        ClassLoader loader = TestModel.loader (to.toFile ());
        String jdo = to.resolve ("kodo/jdbcmodel/package.jdo").toString ();
        // A false result means the refresh did not happen, so the schema cannot be relied on.
        if (!MappingTool.run (conf, "refresh", new String[]{ jdo }, null,
            "refresh", false, false, false, true, true, true, null, loader))
            throw new IllegalStateException ("mapping tool refused refresh");
        return loader;
    }

    /**
     * The factory of the configuration, as JDOHelper gives it: the
     * licensed factory pooled under the configuration's properties.
     */
    public static PersistenceManagerFactory pmf (JDBCConfiguration conf)
    {
        JDBCPersistenceManagerFactory.getPersistenceManagerFactory (conf);
        return JDOHelper.getPersistenceManagerFactory (conf.toProperties ());
    }

    /**
     * Call a bean getter of a model object: <code>get (emp, "name")</code>.
     */
    public static Object get (Object obj, String prop)
        throws Exception
    {
        // The property name is capitalized, so "name" calls getName.
        return obj.getClass ().getMethod ("get" + Character.toUpperCase
            (prop.charAt (0)) + prop.substring (1)).invoke (obj);
    }

    /**
     * Call the one-argument method of that name on a model object:
     * <code>call (emp, "setName", "Ann")</code>.
     */
    public static void call (Object obj, String method, Object arg)
        throws Exception
    {
        // The first public method of that name with one parameter is used, and getMethods has no
        // fixed order, so the name should have only one such overload.
        Method[] ms = obj.getClass ().getMethods ();
        for (int i = 0; i < ms.length; i++)
            if (ms[i].getName ().equals (method)
                && ms[i].getParameterTypes ().length == 1)
            {
                ms[i].invoke (obj, new Object[]{ arg });
                return;
            }
        throw new NoSuchMethodException (method);
    }

    /**
     * A new model object through the constructor of as many parameters:
     * <code>create (loader, "Emp", new Object[]{ "Ann", 10.0 })</code>.
     */
    public static Object create (ClassLoader loader, String cls,
        Object[] args)
        throws Exception
    {
        Class type = Class.forName ("kodo.jdbcmodel." + cls, true, loader);
        java.lang.reflect.Constructor[] cons = type.getConstructors ();
        // Constructors are matched by parameter count only; the first of that count is used.
        for (int i = 0; i < cons.length; i++)
            if (cons[i].getParameterTypes ().length == args.length)
                return cons[i].newInstance (args);
        throw new NoSuchMethodException (cls);
    }
}
