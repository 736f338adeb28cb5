/*
 * Picks and builds the dictionary class for a database. A configured class name is used as it is;
 * otherwise one connection is opened to read the URL and product name, and the first table row
 * whose key appears in that text names the class. The same table also supplies lists of known
 * drivers and sample URLs.
 */
package kodo.jdbc.migration.kodo2.schema;

import java.sql.Connection;
import java.sql.SQLException;

import kodo.jdbc.migration.kodo2.conf.Configurations;
import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.util.FatalDataStoreException;

/**
 * Makes the old-format dictionary for a database: the configured class,
 * or the one whose key the connection URL or product name holds.
 */
public class DBDictionaryFactory
{
    /**
     * Detected short names are resolved against this package; configured names must be fully
     * qualified.
     */
    private static final String PKG =
        "kodo.jdbc.migration.kodo2.schema.dict.";

    /**
     * Key (lower case, found in URL or product name), dictionary, driver,
     * sample URL.
     */
    private static final String[][] KNOWN = new String[][]{
        { "hsql", "HSQLDictionary", "org.hsqldb.jdbcDriver",
            "jdbc:hsqldb:" },
        { "oracle", "OracleDictionary", "oracle.jdbc.driver.OracleDriver",
            "jdbc:oracle:thin:@" },
        { "mysql", "MySQLDictionary", "com.mysql.jdbc.Driver",
            "jdbc:mysql://" },
        { "postgres", "PostgresDictionary", "org.postgresql.Driver",
            "jdbc:postgresql://" },
        { "db2", "DB2Dictionary", "COM.ibm.db2.jdbc.app.DB2Driver",
            "jdbc:db2:" },
        { "sqlserver", "SQLServerDictionary",
            "com.microsoft.jdbc.sqlserver.SQLServerDriver",
            "jdbc:microsoft:sqlserver://" },
        { "sql server", "SQLServerDictionary",
            "net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://" },
        { "sybase", "SybaseDictionary", "com.sybase.jdbc2.jdbc.SybDriver",
            "jdbc:sybase:Tds:" },
        { "informix", "InformixDictionary", "com.informix.jdbc.IfxDriver",
            "jdbc:informix-sqli:" },
        { "interbase", "InterbaseDictionary", "interbase.interclient.Driver",
            "jdbc:interbase://" },
        { "cloudscape", "CloudscapeDictionary",
            "COM.cloudscape.core.JDBCDriver", "jdbc:cloudscape:" },
        { "pointbase", "PointbaseDictionary",
            "com.pointbase.jdbc.jdbcUniversalDriver", "jdbc:pointbase:" },
        { "daffodil", "DaffodilDictionary",
            "in.co.daffodil.db.jdbc.DaffodilDBDriver",
            "jdbc:daffodilDB_embedded:" },
        { "idb", "InstantDBDictionary", "org.enhydra.instantdb.jdbc.idbDriver",
            "jdbc:idb:" },
    };

    /**
     * The dictionary for the configuration, set up with its dictionary
     * properties. The database is consulted only when no class is set.
     */
    public static DBDictionary getDictionary (Connector connector,
        JDBCConfiguration conf)
    {
        // When a class is configured, no connection is opened and meta stays null, which is what
        // setDBMetaData receives.
        String cls = conf.getDictionaryClass ();
        DBMetaData meta = null;
        if (cls == null)
        {
            try
            {
                Connection conn = connector.getConnection ();
                try
                {
                    meta = new DBMetaData (conn.getMetaData ());
                }
                finally
                {
                    // Closed in finally, so the connection is released even if reading the
                    // metadata fails.
                    conn.close ();
                }
            }
            catch (SQLException se)
            {
                throw new FatalDataStoreException (se.toString (), se);
            }
            // URL and product name are joined with a space, so a key found in either one selects
            // the row.
            cls = PKG + detect (meta.url + " " + meta.productName);
        }
        // Created with the configured dictionary properties set as bean properties; a class that
        // cannot be loaded or instantiated becomes a FatalUserException.
        DBDictionary dict = (DBDictionary) Configurations.createInstance
            (cls, conf.getDictionaryProperties (),
            DBDictionaryFactory.class.getClassLoader ());
        dict.setDBMetaData (meta);
        return dict;
    }

    /**
     * The short dictionary class name for the given URL and product text.
     */
    static String detect (String text)
    {
        // Keys are lower case, so matching ignores case. Rows are tried in table order and the
        // first hit wins, so when the text holds two keys, the earlier row decides.
        text = text.toLowerCase ();
        for (int i = 0; i < KNOWN.length; i++)
            if (text.indexOf (KNOWN[i][0]) != -1)
                return KNOWN[i][1];
        // Used when no key matches.
        return "GenericDictionary";
    }

    public static String[] getKnownDriverList ()
    {
        return column (2);
    }

    public static String[] getKnownConnectionURLList ()
    {
        return column (3);
    }

    /**
     * Each call builds a new array, so callers cannot change the table; column 2 holds drivers and
     * column 3 holds sample URLs.
     */
    private static String[] column (int col)
    {
        String[] vals = new String[KNOWN.length];
        for (int i = 0; i < vals.length; i++)
            vals[i] = KNOWN[i][col];
        return vals;
    }
}
