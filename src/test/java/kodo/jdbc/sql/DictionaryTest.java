/*
 * Checks each DBDictionary subclass against a fixed table. It covers the CREATE TABLE text each
 * one emits, whether a locking select over a two-table join carries the expected lock text, and
 * the ALTER TABLE text for a cascading foreign key. It also checks millisecond rounding in getDate
 * and the choice of dictionary class from a connection's metadata. Dictionaries get their metadata
 * from dynamic proxies built by proxy, which answer chosen method names with fixed values and give
 * false, 0 or null otherwise. table and fk build on a new SchemaGroup each call, so every case
 * starts from empty schemas.
 */
package kodo.jdbc.sql;

import com.belridex.license.LicenseException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.DataSource;

import kodo.conf.TestLicense;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SQL that sets each dictionary apart, its detection from the
 * connection, and foreign key declarations.
 */
public class DictionaryTest
{
    /**
     * Per dictionary: its class, what CREATE TABLE must hold, what a
     * locking select must hold ("" for none).
     */
    private static final Object[][] DICTS = new Object[][]{
        { new HSQLDictionary (), new String[]{ "ID BIGINT NOT NULL GENERATED "
            + "BY DEFAULT AS IDENTITY", "NAME VARCHAR(50)", "PIC BLOB", "TXT CLOB",
            "FLAG BOOLEAN" }, "" },
        { new MySQLDictionary (), new String[]{ "ID BIGINT NOT NULL AUTO_INCREMENT",
            "PIC LONGBLOB", "TXT LONGTEXT", "AT DATETIME(3)",
            ") ENGINE=InnoDB" }, " FOR UPDATE" },
        { new PostgresDictionary (), new String[]{ "ID BIGSERIAL NOT NULL",
            "PIC BYTEA", "TXT TEXT", "FLAG BOOL" }, " FOR UPDATE" },
        { new OracleDictionary (), new String[]{ "ID NUMBER(19)",
            "NAME VARCHAR2(50)", "PIC BLOB", "TXT CLOB", "FLAG NUMBER(1)" },
            " FOR UPDATE" },
        { new SQLServerDictionary (), new String[]{ "ID BIGINT NOT NULL IDENTITY",
            "PIC IMAGE", "TXT TEXT", "AT DATETIME" }, "T t0 WITH (UPDLOCK)" },
        { new SybaseDictionary (), new String[]{ "ID NUMERIC(38) IDENTITY NOT NULL",
            "PIC IMAGE", "TXT TEXT" }, "T t0 HOLDLOCK" },
        { new InformixDictionary (), new String[]{ "ID SERIAL8 NOT NULL",
            "PIC BYTE", "TXT TEXT", "AT DATETIME YEAR TO FRACTION(3)",
            "PRIMARY KEY (ID) CONSTRAINT P_T" }, " FOR UPDATE" },
        { new PointbaseDictionary (), new String[]{ "ID BIGINT NOT NULL,",
            "PIC BLOB", "TXT CLOB", "FLAG BOOLEAN" }, "" },
        { new AccessDictionary (), new String[]{ "ID COUNTER NOT NULL",
            "PIC LONGBINARY", "TXT LONGTEXT", "AT DATETIME" }, "" },
        { new FoxProDictionary (), new String[]{ "NAME CHARACTER(50)",
            "PIC BLOB", "TXT MEMO", "FLAG LOGICAL" }, "" },
    };

    @Test
    public void testDictionarySQL ()
        throws Exception
    {
        for (int i = 0; i < DICTS.length; i++)
        {
            // DICTS is static, so the same dictionary instances serve every run of this method.
            DBDictionary dict = (DBDictionary) DICTS[i][0];
            // Every dictionary gets the same URL and product name, so only its own class decides
            // the SQL; configuration and metadata are both set before any SQL is asked for.
            setUp (dict, "jdbc:x", "X");
            // table reads dict.supportsAutoIncrement, so the ID column is marked auto-increment
            // only where the dictionary reports support.
            Table t = table (dict);
            // Only the first statement from getCreateTableSQL is checked; each expected fragment
            // must occur somewhere in it, in any order, and the failure message names the platform
            // and the whole statement.
            String create = dict.getCreateTableSQL (t)[0];
            String[] parts = (String[]) DICTS[i][1];
            for (int j = 0; j < parts.length; j++)
                assertTrue (dict.getPlatform () + ": " + create,
                    create.indexOf (parts[j]) != -1);

            // a locking select of two joined tables
            Table u = t.getSchema ().addTable ("U");
            // U lives in T's schema, and its key F_U pairs U.T_ID with T.ID, which gives the join
            // its condition.
            ForeignKey fk = u.addForeignKey ("F_U");
            fk.join (u.addColumn ("T_ID"), t.getColumn ("ID"));
            SQLBuffer from = dict.toSQL92Join (new Join (t, "t0", u, "t1",
                fk, false), true, true);
            String sql = dict.toSelect (new SQLBuffer (dict).append
                ("t0.ID"), from, null, null, false, true).getSQL ();
            // The resulting SQL text is checked against the third entry of the row.
            String lock = (String) DICTS[i][2];
            // An empty lock string means neither "LOCK" nor "FOR UPDATE" may appear. Otherwise the
            // expected text must appear; for SQLServerDictionary and SybaseDictionary that text is
            // a hint on the aliased table "T t0" rather than a trailing clause.
            if (lock.length () == 0)
                assertFalse (sql, sql.indexOf ("LOCK") != -1
                    || sql.indexOf ("FOR UPDATE") != -1);
            else
                assertTrue (sql, sql.indexOf (lock) != -1);
        }
    }

    @Test
    public void testForeignKeySQL ()
        throws Exception
    {
        // All three dictionaries get the same key from fk and differ only in the form they emit;
        // PostgresDictionary names the constraint first and ends with DEFERRABLE.
        DBDictionary dict = new PostgresDictionary ();
        setUp (dict, "jdbc:x", "X");
        assertEquals ("ALTER TABLE U ADD CONSTRAINT F_U FOREIGN KEY (T_ID) "
            + "REFERENCES T (ID) ON DELETE CASCADE DEFERRABLE",
            dict.getAddForeignKeySQL (fk (table (dict)))[0]);

        // the name follows the declaration, once
        dict = new InformixDictionary ();
        setUp (dict, "jdbc:x", "X");
        assertEquals ("ALTER TABLE U ADD FOREIGN KEY (T_ID) REFERENCES T (ID)"
            + " ON DELETE CASCADE CONSTRAINT F_U",
            dict.getAddForeignKeySQL (fk (table (dict)))[0]);

        // no delete action on Sybase: no key at all
        dict = new SybaseDictionary ();
        setUp (dict, "jdbc:x", "X");
        // When nothing is emitted, getAddForeignKeySQL returns an empty array, not null.
        assertEquals (0, dict.getAddForeignKeySQL (fk (table (dict))).length);
    }

    /**
     * getDate rounds the nanos to milliseconds, also before 1970.
     */
    @Test
    public void testGetDate ()
        throws Exception
    {
        // A plain DBDictionary is used here without setUp; the ResultSet proxy answers
        // getTimestamp for any column with the given timestamp.
        DBDictionary dict = new DBDictionary ();
        Timestamp ts = new Timestamp (5000L);
        // Worked: Timestamp(5000) with nanos 123999999 has getTime 5123, but 123.999999 ms rounds
        // to 124, so getDate must return 5124.
        ts.setNanos (123999999);
        assertEquals (5124L, dict.getDate ((ResultSet) proxy (ResultSet.class,
            new Object[]{ "getTimestamp", ts }), 1).getTime ());
        // Timestamp(-1500) is held as whole seconds -2 with nanos 500000000 and has getTime -1500;
        // rounding must leave it at -1500 rather than shift it by a second.
        assertEquals (-1500L, dict.getDate ((ResultSet) proxy (ResultSet.class,
            new Object[]{ "getTimestamp", new Timestamp (-1500L) }), 1).
            getTime ());
    }

    @Test
    public void testDetection ()
    {
        // Each row gives a URL, a product name and the expected class name. Rows with an empty
        // product name are decided by the URL alone; the jdbc:odbc rows share a prefix and differ
        // only in product name, and the unrecognized "Unknown" falls back to DBDictionary itself.
        String[][] cases = new String[][]{
            { "jdbc:mysql://h/db", "MySQL", "MySQLDictionary" },
            { "jdbc:postgresql://h/db", "PostgreSQL", "PostgresDictionary" },
            { "jdbc:hsqldb:mem:a", "HSQL Database Engine", "HSQLDictionary" },
            { "jdbc:oracle:thin:@h:1521:x", "Oracle", "OracleDictionary" },
            { "jdbc:datadirect:db2://h", "", "DB2Dictionary" },
            { "jdbc:jtds:sqlserver://h", "", "SQLServerDictionary" },
            { "jdbc:sybase:Tds:h:4100", "", "SybaseDictionary" },
            { "jdbc:odbc:x", "Adaptive Server Enterprise", "SybaseDictionary" },
            { "jdbc:informix-sqli://h", "", "InformixDictionary" },
            { "jdbc:pointbase:embedded:x", "", "PointbaseDictionary" },
            { "jdbc:odbc:a", "ACCESS", "AccessDictionary" },
            { "jdbc:odbc:b", "Visual FoxPro", "FoxProDictionary" },
            { "jdbc:borland:dslocal:x", "", "JDataStoreDictionary" },
            { "jdbc:odbc:c", "Unknown", "DBDictionary" },
        };
        // The licence granted here lets every dictionary be chosen; the second half starts again
        // from a fresh configuration without it.
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl ();
        TestLicense.grant (conf);
        // Null is passed for the two middle arguments, so detection rests on the proxied data
        // source, whose metadata answers only getURL and getDatabaseProductName.
        for (int i = 0; i < cases.length; i++)
            assertEquals (cases[i][0], "kodo.jdbc.sql." + cases[i][2],
                DBDictionaryFactory.getDBDictionary (conf, null, null,
                dataSource (cases[i][0], cases[i][1])).getClass ().
                getName ());

        // without a licence only MySQL, PostgreSQL and HSQLDB are allowed
        conf = new JDBCConfigurationImpl ();
        // cases[1] is the PostgresDictionary URL with an empty product name, and it must still
        // resolve without a licence.
        assertEquals (PostgresDictionary.class, DBDictionaryFactory.
            getDBDictionary (conf, null, null, dataSource (cases[1][0], ""))
            .getClass ());
        try
        {
            // cases[3] is the OracleDictionary URL, which must throw LicenseException; reaching
            // fail means no licence check stopped it.
            DBDictionaryFactory.getDBDictionary (conf, null, null,
                dataSource (cases[3][0], ""));
            fail ("Oracle without a licence");
        }
        catch (LicenseException le)
        {
        }
    }

    /**
     * Table T: ID (BIGINT, auto-increment where there is any), NAME
     * (VARCHAR 50), PIC (BLOB), TXT (CLOB), FLAG (BIT), AT (TIMESTAMP);
     * primary key P_T on ID.
     */
    private static Table table (DBDictionary dict)
    {
        // A new SchemaGroup per call means repeated calls never collide on the names T or U.
        Table t = new SchemaGroup ().addSchema ().addTable ("T");
        int[] types = new int[]{ Types.BIGINT, Types.VARCHAR, Types.BLOB,
            Types.CLOB, Types.BIT, Types.TIMESTAMP };
        String[] names = new String[]{ "ID", "NAME", "PIC", "TXT", "FLAG",
            "AT" };
        for (int i = 0; i < types.length; i++)
        {
            Column col = t.addColumn (names[i]);
            col.setType (types[i]);
            // Only the VARCHAR column gets a size, which the HSQLDictionary row expects as "NAME
            // VARCHAR(50)".
            if (types[i] == Types.VARCHAR)
                col.setSize (50);
        }
        t.getColumn ("ID").setAutoIncrement (dict.supportsAutoIncrement ());
        // The key name P_T appears in InformixDictionary's expected CREATE text as "CONSTRAINT
        // P_T".
        t.addPrimaryKey ("P_T").addColumn (t.getColumn ("ID"));
        return t;
    }

    /**
     * Key F_U of a new table U (T_ID) to T (ID), deleting in cascade.
     */
    private static ForeignKey fk (Table t)
    {
        Table u = t.getSchema ().addTable ("U");
        ForeignKey fk = u.addForeignKey ("F_U");
        fk.join (u.addColumn ("T_ID"), t.getColumn ("ID"));
        // This delete action shows up as ON DELETE CASCADE in the PostgresDictionary and
        // InformixDictionary statements, while SybaseDictionary emits no statement for it.
        fk.setDeleteAction (3);
        return fk;
    }

    /**
     * Gives dict a new configuration and wraps a metadata proxy that answers getURL with url and
     * getDatabaseProductName with product.
     */
    private static void setUp (DBDictionary dict, String url, String product)
        throws Exception
    {
        dict.setConfiguration (new JDBCConfigurationImpl ());
        dict.setDBMetaData (new DBMetaData (metaData (url, product)));
    }

    /**
     * A data source whose connections' metadata answer only the URL and the
     * product name (and nothing, false or 0 to the rest).
     */
    private static DataSource dataSource (String url, String product)
    {
        // The data source's getConnection returns one connection proxy, whose getMetaData returns
        // this one metadata proxy, whatever the arguments.
        final DatabaseMetaData meta = metaData (url, product);
        final Connection conn = (Connection) proxy (Connection.class,
            new Object[]{ "getMetaData", meta });
        return (DataSource) proxy (DataSource.class,
            new Object[]{ "getConnection", conn });
    }

    private static DatabaseMetaData metaData (String url, String product)
    {
        return (DatabaseMetaData) proxy (DatabaseMetaData.class,
            new Object[]{ "getURL", url, "getDatabaseProductName", product });
    }

    /**
     * A proxy of the interface answering the given method names with the
     * given values.
     */
    private static Object proxy (Class type, final Object[] answers)
    {
        return Proxy.newProxyInstance (DictionaryTest.class.getClassLoader (),
            new Class[]{ type }, new InvocationHandler ()
            {
                public Object invoke (Object p, Method m, Object[] args)
                {
                    // answers is read as name and value pairs; the first matching name wins and
                    // arguments are ignored, so overloads share one answer.
                    for (int i = 0; i < answers.length; i += 2)
                        if (m.getName ().equals (answers[i]))
                            return answers[i + 1];
                    // Unmatched methods return false, 0 or 0L for boolean, int and long returns,
                    // and null for everything else.
                    Class ret = m.getReturnType ();
                    if (ret == boolean.class)
                        return Boolean.FALSE;
                    if (ret == int.class)
                        return Integer.valueOf (0);
                    if (ret == long.class)
                        return Long.valueOf (0);
                    return null;
                }
            });
    }
}
