/*
 * Integration tests of SchemaTool, run once for each database that TestDB.params supplies. Each
 * test gets a fresh configuration from TestDB, builds the wanted model, applies it with
 * SchemaTool, and then reads the live database back through a new SchemaGenerator to compare.
 * Tests that use files, the database schema name or Ant run only on hsql and are skipped elsewhere
 * through Assume. Every configuration is closed in a finally block, so its connections are
 * released even when an assertion fails.
 */
package kodo.jdbc.schema;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import static org.junit.Assert.*;

/**
 * SchemaTool's actions and script, the schema XML, SchemaGenerator,
 * SchemaGeneratorTask and the schema factories.
 */
@RunWith (Parameterized.class)
public class SchemaToolTest
{
    private final String _name;
    private final TestDB _db;

    public SchemaToolTest (String name, TestDB db)
    {
        _name = name;
        _db = db;
    }

    @Parameters (name = "{0}")
    public static Collection params ()
    {
        return TestDB.params ();
    }

    /**
     * T_DEPT(ID pk, NAME) and T_EMP(ID pk, NAME indexed, DEPT_ID fk).
     */
    private static SchemaGroup wanted ()
    {
        SchemaGroup group = new SchemaGroup ();
        Schema schema = group.addSchema ();
        Table dept = schema.addTable ("T_DEPT");
        column (dept, "ID", Types.INTEGER, true);
        dept.addPrimaryKey ("P_DEPT").addColumn (dept.getColumn ("ID"));
        column (dept, "NAME", Types.VARCHAR, false);

        Table emp = schema.addTable ("T_EMP");
        column (emp, "ID", Types.INTEGER, true);
        emp.addPrimaryKey ("P_EMP").addColumn (emp.getColumn ("ID"));
        column (emp, "NAME", Types.VARCHAR, false);
        column (emp, "DEPT_ID", Types.INTEGER, false);
        emp.addIndex ("I_EMP_NAME").setColumns (new Column[]{
            emp.getColumn ("NAME") });
        ForeignKey fk = emp.addForeignKey ("F_EMP_DEPT");
        // The delete action is set only so that assertWanted can check that the same value
        // survives a round trip through the database.
        fk.setDeleteAction (3);
        fk.join (emp.getColumn ("DEPT_ID"), dept.getColumn ("ID"));
        return group;
    }

    private static Column column (Table table, String name, int type,
        boolean notNull)
    {
        Column col = table.addColumn (name);
        col.setType (type);
        // Only VARCHAR columns get a size (50); assertWanted checks NAME against VARCHAR 50.
        col.setSize ((type == Types.VARCHAR) ? 50 : 0);
        col.setNotNull (notNull);
        return col;
    }

    private static SchemaGroup read (JDBCConfiguration conf)
        throws Exception
    {
        // A new generator is made on every call, so the group always reflects the database as it
        // is at that moment.
        SchemaGenerator gen = new SchemaGenerator (conf);
        gen.generateSchemas ();
        return gen.getSchemaGroup ();
    }

    private static SchemaTool tool (JDBCConfiguration conf, SchemaGroup want)
    {
        // The given group is the target state that the action methods work towards.
        SchemaTool tool = new SchemaTool (conf);
        tool.setSchemaGroup (want);
        return tool;
    }

    /**
     * Check a group read back against {@link #wanted}.
     */
    private static void assertWanted (SchemaGroup group)
    {
        Table emp = group.findTable ("T_EMP");
        assertNotNull (emp);
        assertEquals (3, emp.getColumns ().length);
        assertTrue (emp.getColumn ("ID").isNotNull ());
        assertTrue (emp.getColumn ("NAME").isCompatible (Types.VARCHAR, 50));
        assertEquals (1, emp.getPrimaryKey ().getColumns ().length);
        assertEquals (1, emp.getIndexes ().length);
        // Names are upper-cased before comparing because the case a database reports for names can
        // differ from what was created.
        assertEquals ("NAME", emp.getIndexes ()[0].getColumns ()[0].getName ().
            toUpperCase ());
        ForeignKey[] fks = emp.getForeignKeys ();
        assertEquals (1, fks.length);
        assertEquals (3, fks[0].getDeleteAction ());
        assertSame (group.findTable ("T_DEPT"), fks[0].getPrimaryKeyTable ());
        assertEquals ("DEPT_ID", fks[0].getColumns ()[0].getName ().
            toUpperCase ());
    }

    @Test
    public void testActions ()
        throws Exception
    {
        JDBCConfigurationImpl conf = _db.newConfiguration ();
        try
        {
            // a script run writes the DDL and touches nothing
            StringWriter script = new StringWriter ();
            SchemaTool tool = tool (conf, wanted ());
            // With a script writer set, createDB writes its DDL to the writer. The read that
            // follows finds no T_EMP, showing that nothing ran against the database.
            tool.setScriptWriter (script);
            tool.createDB ();
            assertTrue (script.toString (), script.toString ().startsWith
                ("CREATE TABLE T_DEPT"));
            assertTrue (script.toString ().trim ().endsWith (";"));
            assertNull (read (conf).findTable ("T_EMP"));

            // Running add twice must give the same result, so a second add over a matching schema
            // changes nothing.
            tool (conf, wanted ()).add ();
            assertWanted (read (conf));
            tool (conf, wanted ()).add ();
            assertWanted (read (conf));

            // refresh drops NAME and its index, adds AGE
            SchemaGroup want = wanted ();
            Table emp = want.findTable ("T_EMP");
            emp.removeColumn (emp.getColumn ("NAME"));
            column (emp, "AGE", Types.INTEGER, false);
            tool (conf, want).refresh ();
            Table read = read (conf).findTable ("T_EMP");
            assertNull (read.getColumn ("NAME"));
            assertNotNull (read.getColumn ("AGE"));
            assertEquals (0, read.getIndexes ().length);
            assertEquals (1, read.getForeignKeys ().length);

            // retain without T_DEPT drops it and the key to it
            want = new SchemaGroup ();
            // The new group holds only the changed EMP. With table drops turned off, retain keeps
            // T_DEPT but removes EMP's key to it; the second retain, with drops left on, removes
            // T_DEPT itself.
            want.addSchema ().importTable (emp);
            tool = tool (conf, want);
            tool.setDropTables (false);
            tool.retain ();
            SchemaGroup db = read (conf);
            assertNotNull (db.findTable ("T_DEPT"));
            assertEquals (0, db.findTable ("T_EMP").getForeignKeys ().length);
            tool (conf, want).retain ();
            db = read (conf);
            assertNull (db.findTable ("T_DEPT"));
            assertNotNull (db.findTable ("T_EMP"));

            // T_DEPT is already gone, so dropping T_EMP leaves no tables at all.
            tool (conf, want).drop ();
            assertEquals (0, SchemaTool.tables (read (conf)).length);
        }
        finally
        {
            conf.close ();
        }
    }

    @Test
    public void testXMLAndFactories ()
        throws Exception
    {
        Assume.assumeTrue ("hsql".equals (_name));
        JDBCConfigurationImpl conf = _db.newConfiguration ();
        try
        {
            tool (conf, wanted ()).add ();

            // generator -> XML file -> file factory
            File file = File.createTempFile ("kodo", ".schema");
            file.deleteOnExit ();
            FileWriter out = new FileWriter (file);
            // The generator writes the live schema as XML into the file. The writer is closed
            // before the factory reads it, so all of the output is on disk.
            SchemaGenerator.run (conf, true, true, true, false, out);
            out.close ();
            SchemaFactory factory = factory (conf, "file(FileName=" + file
                + ")");
            assertTrue (factory instanceof FileSchemaFactory);
            SchemaGroup group = factory.readSchema ();
            assertWanted (group);
            // Tables read from a file remember that file as their source.
            assertEquals (file, group.findTable ("T_EMP").getSourceFile ());

            // the program's run on the XML file, and a failing statement
            StringWriter script = new StringWriter ();
            // The program run on the XML file qualifies the table with the database's PUBLIC
            // schema. The unknown action "none" makes run return false.
            assertTrue (SchemaTool.run (conf, new String[]{ file.getPath () },
                "createDB", false, true, script));
            assertTrue (script.toString ().indexOf
                ("CREATE TABLE PUBLIC.T_EMP") != -1);
            assertFalse (SchemaTool.run (conf, null, "none", false, true,
                null));
            SchemaTool tool = new SchemaTool (conf);
            try
            {
                // T_EMP already exists, so creating it again throws SQLException; with errors
                // ignored, the same call returns false instead.
                tool.createTable (group.findTable ("T_EMP"));
                fail ();
            }
            catch (SQLException se)
            {
            }
            tool.setIgnoreErrors (true);
            assertFalse (tool.createTable (group.findTable ("T_EMP")));

            // db factory: store twice, read back
            factory = factory (conf, "db");
            assertEquals (0, SchemaTool.tables (factory.readSchema ()).length);
            factory.storeSchema (new SchemaGroup ());
            factory.storeSchema (group);
            assertWanted (factory.readSchema ());

            // lazy factory: tables read on first use, with their keys
            group = factory (conf, "native").readSchema ();
            assertTrue (group instanceof LazySchemaFactory);
            assertEquals (0, SchemaTool.tables (group).length);
            assertNull (group.findTable ("T_NONE"));
            assertWanted (group);

            // dynamic factory makes what is asked for
            group = factory (conf, "dynamic").readSchema ();
            assertNotNull (group.findTable ("S.T_X").getColumn ("C"));
            assertSame (group.getSchema ("S"), group.findTable ("S.T_X").
                getSchema ());
        }
        finally
        {
            conf.close ();
        }
    }

    private static SchemaFactory factory (JDBCConfigurationImpl conf,
        String plugin)
    {
        // The instance is cleared before the plugin string is set, so the factory returned comes
        // from that string rather than an earlier setting.
        conf.setSchemaFactory ((SchemaFactory) null);
        conf.setSchemaFactory (plugin);
        return conf.getSchemaFactoryInstance ();
    }

    @Test
    public void testAntTask ()
        throws Exception
    {
        Assume.assumeTrue ("hsql".equals (_name));
        JDBCConfigurationImpl conf = _db.newConfiguration ();
        try
        {
            SchemaGroup want = wanted ();
            // JDO_SEQUENCE is added to the database so the test can show that the generated XML
            // leaves it out.
            want.getSchema (null).addTable ("JDO_SEQUENCE").addColumn ("ID").
                setType (Types.INTEGER);
            tool (conf, want).add ();

            File dir = Files.createTempDirectory ("kodo").toFile ();
            File build = new File (dir, "build.xml");
            File xml = new File (dir, "out.schema");
            FileWriter out = new FileWriter (build);
            // The build file declares schemagen, turns indexes off and passes the connection
            // settings as attributes, so the task opens its own connection.
            out.write ("<project default=\"gen\"><taskdef name=\"schemagen\" "
                + "classname=\"kodo.jdbc.ant.SchemaGeneratorTask\"/>"
                + "<target name=\"gen\"><schemagen file=\"" + xml + "\" "
                + "indexes=\"false\" ConnectionDriverName=\""
                + conf.getConnectionDriverName () + "\" ConnectionURL=\""
                + conf.getConnectionURL () + "\" ConnectionUserName=\"SA\"/>"
                + "</target></project>");
            out.close ();
            Project project = new Project ();
            project.init ();
            ProjectHelper.configureProject (project, build);
            project.executeTarget ("gen");

            XMLSchemaParser parser = new XMLSchemaParser (conf);
            parser.parse (xml);
            SchemaGroup group = parser.getSchemaGroup ();
            assertNull (group.findTable ("JDO_SEQUENCE"));
            // With indexes off, no index is written, but the foreign key still is.
            assertEquals (0, group.findTable ("T_EMP").getIndexes ().length);
            assertEquals (1, group.findTable ("T_EMP").getForeignKeys ().
                length);
        }
        finally
        {
            conf.close ();
        }
    }

    /**
     * Two composite keys to one table, a table list naming the referencing
     * table first, changed delete action and uniqueness, and the primary key
     * name read back.
     */
    @Test
    public void testKeysIndexesAndNames ()
        throws Exception
    {
        JDBCConfigurationImpl conf = _db.newConfiguration ();
        try
        {
            Connection conn = conf.getDataSource2 (null).getConnection ();
            Statement stmnt = conn.createStatement ();
            // Plain DDL creates a composite primary key and two composite foreign keys to the same
            // table, so that reading back has to keep the two keys apart.
            stmnt.execute ("CREATE TABLE ORDER_LINE (O_NO INTEGER NOT NULL,"
                + " L_NO INTEGER NOT NULL, PRIMARY KEY (O_NO, L_NO))");
            stmnt.execute ("CREATE TABLE LN (ID INTEGER NOT NULL PRIMARY KEY,"
                + " O_NO INTEGER, L_NO INTEGER, O2 INTEGER, L2 INTEGER,"
                + " CONSTRAINT F_LN_LINE FOREIGN KEY (O_NO, L_NO)"
                + " REFERENCES ORDER_LINE (O_NO, L_NO),"
                + " CONSTRAINT F_LN_LINE2 FOREIGN KEY (O2, L2)"
                + " REFERENCES ORDER_LINE (O_NO, L_NO))");
            stmnt.execute ("CREATE INDEX I_LN_L2 ON LN (L2)");
            conn.close ();

            SchemaGroup want = read (conf);
            Table ln = want.findTable ("LN");
            assertEquals (2, ln.getForeignKey ("F_LN_LINE").getColumns ().
                length);
            // The primary key's name must be read back as it is stored, not as the literal
            // PRIMARY.
            assertFalse ("PRIMARY".equalsIgnoreCase (want.findTable
                ("ORDER_LINE").getPrimaryKey ().getName ()));

            // the referencing table listed first keeps its keys
            String schema = ln.getSchema ().getName ();
            // The schema list names the referencing table first, and both of its keys must still
            // be found; the setting is cleared again afterwards.
            conf.setSchemas (schema + ".LN," + schema + ".ORDER_LINE");
            assertEquals (2, read (conf).findTable ("LN").getForeignKeys ().
                length);
            conf.setSchemas ((String) null);

            // Refresh must apply a changed delete action and a change to uniqueness on objects
            // that already exist.
            ln.getForeignKey ("F_LN_LINE").setDeleteAction (3);
            ln.getIndex ("I_LN_L2").setUnique (true);
            tool (conf, want).refresh ();
            ln = read (conf).findTable ("LN");
            assertEquals (3, ln.getForeignKey ("F_LN_LINE").getDeleteAction ());
            assertTrue (ln.getIndex ("I_LN_L2").isUnique ());
        }
        finally
        {
            conf.close ();
        }
    }
}
