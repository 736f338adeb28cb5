/*
 * Tests the mapping tool's actions against the database of the first TestDB parameter set. Each
 * test gets a configuration from newConf, builds the model with TestDB.model, and finds
 * package.jdo in the directory of the returned loader. It then drives MappingTool.run with an
 * action and a schema action, and checks tables and columns through JDBC metadata. jdo() also sets
 * the thread's context class loader, and restoreLoader puts it back after each test. Later runs
 * use a fresh configuration on the same URL, made by sameDB, rather than the one the model was
 * built with.
 */
package kodo.jdbc.meta;

import java.io.File;
import java.io.StringWriter;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The mapping tool's actions, the file, metadata and db mapping
 * factories and DBMappingFactory's actions, on HSQLDB.
 */
public class MappingToolTest
{
    /**
     * JUnit 4 makes a new instance for each test method, so this holds the loader that was current
     * before the test that is about to run.
     */
    private final ClassLoader _old = Thread.currentThread ()
        .getContextClassLoader ();

    @After
    public void restoreLoader ()
    {
        // Without this, the model loader that jdo() installs would stay on the thread and leak
        // into later tests.
        Thread.currentThread ().setContextClassLoader (_old);
    }

    private static JDBCConfigurationImpl newConf ()
        throws SQLException
    {
        // TestDB.params yields Object[] rows whose element 1 is a TestDB. Only the first row is
        // used, so every test here runs on that one database.
        return ((TestDB) ((Object[]) TestDB.params ().iterator ().next ())
            [1]).newConfiguration ();
    }

    /**
     * A configuration on the same database as the given one.
     */
    private static JDBCConfigurationImpl sameDB (JDBCConfigurationImpl conf)
        throws SQLException
    {
        // Only the connection URL is copied. Any other setting, such as the mapping factory, has
        // to be set again on the copy, as testMetaDataAndDBFactories does.
        JDBCConfigurationImpl conf2 = newConf ();
        conf2.setConnectionURL (conf.getConnectionURL ());
        return conf2;
    }

    /**
     * The model's package.jdo in the loader's own directory (the test
     * class path holds another copy).
     */
    private static File jdo (ClassLoader loader)
        throws Exception
    {
        // Sets the context loader as a side effect, so the tool run that follows resolves the
        // model's classes and resources through this loader.
        Thread.currentThread ().setContextClassLoader (loader);
        // Assumes the loader is a URLClassLoader whose first URL is a directory; the path is built
        // relative to that directory.
        return new File (new File (((URLClassLoader) loader).getURLs ()[0]
            .toURI ()), "kodo/jdbcmodel/package.jdo");
    }

    private static boolean run (JDBCConfigurationImpl conf, String action,
        String arg, StringWriter mapping, String schemaAction,
        StringWriter schema, ClassLoader loader)
        throws Exception
    {
        // Compared with refresh() below, the first and third booleans are false here, which by
        // refresh's doc means this run may not drop tables and does not read the schema. The
        // result is the tool's success flag, which is false for an unknown action such as "bogus".
        return MappingTool.run (conf, action, new String[]{ arg }, mapping,
            schemaAction, false, false, false, true, true, true, schema,
            loader);
    }

    /**
     * The upper-case names of the tables, or of the columns of a table.
     */
    private static Set names (JDBCConfigurationImpl conf, String table)
        throws SQLException
    {
        Set names = new HashSet ();
        Connection conn = conf.getDataSource2 (null).getConnection ();
        try
        {
            // A null table lists every table of type TABLE. Otherwise the name is passed unchanged
            // as a metadata pattern, so it must be given in the case the database stores it (upper
            // case here).
            ResultSet rs = (table == null) ? conn.getMetaData ().getTables
                (null, null, "%", new String[]{ "TABLE" })
                : conn.getMetaData ().getColumns (null, null, table, "%");
            while (rs.next ())
                names.add (rs.getString ((table == null) ? "TABLE_NAME"
                    : "COLUMN_NAME").toUpperCase ());
            rs.close ();
        }
        finally
        {
            // The connection is closed even when the query throws; the result set is closed only
            // on the normal path.
            conn.close ();
        }
        return names;
    }

    private static void sql (JDBCConfigurationImpl conf, String sql)
        throws SQLException
    {
        // Runs a single DDL or DML statement on a fresh connection and reads no result.
        Connection conn = conf.getDataSource2 (null).getConnection ();
        try
        {
            Statement stmnt = conn.createStatement ();
            stmnt.execute (sql);
            stmnt.close ();
        }
        finally
        {
            conn.close ();
        }
    }

    @Test
    public void testRefreshValidateExportDrop ()
        throws Exception
    {
        JDBCConfigurationImpl conf = newConf ();
        ClassLoader loader = TestDB.model (conf);
        File jdo = jdo (loader);
        File mapping = new File (jdo.getParentFile (), "package.mapping");
        // Building the model with the default configuration writes package.mapping next to
        // package.jdo.
        assertTrue (mapping.exists ());
        assertTrue (names (conf, null).contains ("DEPT"));
        assertTrue (names (conf, null).contains ("MANAGER"));
        // Validation of the freshly built schema succeeds, while an unknown action returns false
        // rather than throwing.
        assertTrue (run (conf, "validate", jdo.getPath (), null, "none", null,
            loader));
        assertFalse (run (conf, "bogus", jdo.getPath (), null, "none", null,
            loader));

        // a refresh drops the column that no mapping uses
        sql (conf, "ALTER TABLE DEPT ADD COLUMN JUNK INTEGER");
        JDBCConfigurationImpl conf2 = sameDB (conf);
        // With schema action "refresh", the unmapped column JUNK is dropped and the mapped column
        // NAME stays.
        assertTrue (run (conf2, "refresh", jdo.getPath (), null, "refresh",
            null, loader));
        assertFalse (names (conf, "DEPT").contains ("JUNK"));
        assertTrue (names (conf, "DEPT").contains ("NAME"));

        // the instance API, writing the mapping info instead of storing it
        MappingTool tool = new MappingTool (conf2);
        StringWriter out = new StringWriter ();
        // The writer and the schema action must be set before refresh and record. With schema
        // action "none" the database is left alone, and record() writes the mapping to out.
        tool.setMappingWriter (out);
        tool.setSchemaAction ("none");
        tool.refresh (Class.forName ("kodo.jdbcmodel.Dept", true, loader));
        tool.record ();
        assertTrue (out.toString (), out.toString ().indexOf ("Dept") != -1);

        out = new StringWriter ();
        // Export writes the mapping info into the given writer instead of storing it.
        assertTrue (run (conf2, "export", jdo.getPath (), out, "none", null,
            loader));
        assertTrue (out.toString ().indexOf ("Manager") != -1);

        // Dropping with schema action "drop" removes both the package.mapping file and the mapped
        // tables.
        assertTrue (run (conf2, "drop", jdo.getPath (), null, "drop", null,
            loader));
        assertFalse (mapping.exists ());
        assertFalse (names (conf, null).contains ("DEPT"));
    }

    @Test
    public void testBuildSchemaScriptAndValidate ()
        throws Exception
    {
        // This first configuration exists only to build the model and its mapping file; the
        // configuration on the next line is a separate database.
        ClassLoader loader = TestDB.model (newConf ());
        String jdo = jdo (loader).getPath ();

        // the mapping info of the first database builds the second
        JDBCConfigurationImpl conf = newConf ();
        StringWriter ddl = new StringWriter ();
        // With a schema writer given, the DDL goes to the writer and is not run: the check two
        // lines down finds no EMP table yet.
        assertTrue (run (conf, "buildSchema", jdo, null, "add", ddl, loader));
        assertTrue (ddl.toString (), ddl.toString ().toUpperCase ()
            .indexOf ("CREATE TABLE EMP") != -1);
        // The generated DDL must use no column type written as " OTHER".
        assertEquals (ddl.toString (), -1, ddl.toString ().indexOf (" OTHER"));
        assertFalse (names (conf, null).contains ("EMP"));
        // The same action without a writer creates the tables in the database.
        assertTrue (run (conf, "buildSchema", jdo, null, "add", null,
            loader));
        assertTrue (names (conf, "EMP").contains ("SALARY"));

        // validation refuses a schema that lacks a mapped column
        sql (conf, "ALTER TABLE EMP DROP COLUMN SALARY");
        try
        {
            // A missing mapped column makes validate throw MappingInfoNotFoundException instead of
            // returning false. fail() is reached only if it returns.
            run (sameDB (conf), "validate", jdo, null, "none", null, loader);
            fail ();
        }
        catch (MappingInfoNotFoundException minfe)
        {
        }
    }

    @Test
    public void testMetaDataAndDBFactories ()
        throws Exception
    {
        // metadata factory: the mapping info goes into package.jdo
        JDBCConfigurationImpl conf = newConf ();
        // The mapping factory must be set before TestDB.model, so that the build stores mapping
        // info in package.jdo and writes no package.mapping.
        conf.setMappingFactory ("metadata");
        ClassLoader loader = TestDB.model (conf);
        File jdo = jdo (loader);
        assertFalse (new File (jdo.getParentFile (), "package.mapping")
            .exists ());
        JDBCConfigurationImpl meta = sameDB (conf);
        meta.setMappingFactory ("metadata");
        assertTrue (run (meta, "validate", jdo.getPath (), null, "none", null,
            loader));

        // db factory: import a .mapping file into the JDO_MAPPING table
        conf = newConf ();
        loader = TestDB.model (conf);
        jdo = jdo (loader);
        File mapping = new File (jdo.getParentFile (), "package.mapping");
        JDBCConfigurationImpl db = sameDB (conf);
        db.setMappingFactory ("db");
        // "add" creates the JDO_MAPPING table that the import below fills.
        assertTrue (DBMappingFactory.run (db, "add", loader));
        assertTrue (run (db, "import", mapping.getPath (), null, "none", null,
            loader));
        // Deleting the file shows that the validate that follows reads the mapping from the table,
        // not from package.mapping.
        assertTrue (mapping.delete ());
        JDBCConfigurationImpl db2 = sameDB (db);
        db2.setMappingFactory ("db");
        assertTrue (run (db2, "validate", jdo.getPath (), null, "none", null,
            loader));
        // "clean" runs before "drop", and the check that follows confirms the table is gone.
        assertTrue (DBMappingFactory.run (db2, "clean", loader));
        assertTrue (DBMappingFactory.run (db2, "drop", loader));
        assertFalse (names (db2, null).contains ("JDO_MAPPING"));
    }

    /**
     * A refresh that may drop tables, with the given schema action, whether
     * to read the schema and whether to read foreign keys.
     */
    private static boolean refresh (JDBCConfigurationImpl conf, String arg,
        String schemaAction, boolean read, boolean fks, StringWriter schema,
        ClassLoader loader)
        throws Exception
    {
        // The first boolean is fixed to true, so these refreshes may drop tables. read and fks
        // fill the third and fifth flags.
        return MappingTool.run (conf, "refresh", new String[]{ arg }, null,
            schemaAction, true, false, read, true, fks, true, schema, loader);
    }

    @Test
    public void testSchemaActionsWorkOnMappedTables ()
        throws Exception
    {
        JDBCConfigurationImpl conf = newConf ();
        ClassLoader loader = TestDB.model (conf);
        String jdo = jdo (loader).getPath ();
        // FOO is an unmapped table with a foreign key into the mapped DEPT table.
        String foo = "CREATE TABLE FOO (ID INTEGER NOT NULL PRIMARY KEY, "
            + "DEPT_ID BIGINT, FOREIGN KEY (DEPT_ID) REFERENCES DEPT (JDOID))";
        sql (conf, foo);

        // build with the schema read: the mapped tables, not the database's
        StringWriter ddl = new StringWriter ();
        // Even with the schema and its foreign keys read, "build" writes DDL only for mapped
        // tables: DEPT appears schema-qualified as PUBLIC.DEPT, and FOO not at all.
        assertTrue (refresh (sameDB (conf), jdo, "build", true, true, ddl,
            loader));
        assertTrue (ddl.toString (), ddl.toString ().indexOf
            ("CREATE TABLE PUBLIC.DEPT ") != -1);
        assertEquals (ddl.toString (), -1, ddl.toString ().indexOf ("FOO"));

        // buildSchema keeps the indexes that refresh made
        ddl = new StringWriter ();
        assertTrue (run (sameDB (conf), "buildSchema", jdo, null, "refresh",
            ddl, loader));
        // An empty script means the refresh above already made every table and index that
        // buildSchema would add.
        assertEquals (ddl.toString (), "", ddl.toString ());

        // retain keeps the sequence factory's table
        sql (conf, "CREATE TABLE IF NOT EXISTS JDO_SEQUENCE (ID INTEGER "
            + "NOT NULL PRIMARY KEY, SEQUENCE_VALUE BIGINT)");
        assertTrue (refresh (sameDB (conf), jdo, "retain", false, true, null,
            loader));
        assertTrue (names (conf, null).contains ("JDO_SEQUENCE"));

        // drop with the schema but not its foreign keys read: only the
        // mapped tables go, the key into one of them first
        sql (conf, foo);
        assertTrue (refresh (sameDB (conf), jdo, "drop", true, false, null,
            loader));
        assertTrue (names (conf, null).contains ("FOO"));
        assertFalse (names (conf, null).contains ("DEPT"));
    }
}
