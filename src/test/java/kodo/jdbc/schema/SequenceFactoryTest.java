/*
 * Tests of the sequence factories, run once for each TestDB database. testFactories puts each
 * plugin in turn on a fresh configuration and persistence manager factory and draws 60 ids for the
 * model's Dept class, each of which must exceed the one before. For the db-class plugin it also
 * checks the single row in the class table. testSharedTable has two factories share one table, and
 * testMain runs ClassSequenceFactory with standard output captured.
 */
package kodo.jdbc.schema;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import kodo.conf.TestLicense;
import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.SequenceGenerator;

import static org.junit.Assert.*;

/**
 * Ids from the db, db-class, native and sjvm sequence factories,
 * and the ClassSequenceFactory program.
 */
@RunWith (Parameterized.class)
public class SequenceFactoryTest
{
    private final String _name;
    private final TestDB _db;

    public SequenceFactoryTest (String name, TestDB db)
    {
        _name = name;
        _db = db;
    }

    @Parameters (name = "{0}")
    public static Collection params ()
    {
        return TestDB.params ();
    }

    @Test
    public void testFactories ()
        throws Exception
    {
        // The native plugin's statement format depends on the database dialect: hsql uses call
        // next value, and mysql and the others use nextval with different quoting of the sequence
        // name.
        String nativ = "hsql".equals (_name)
            ? "native(Format=\"call next value for {0}\")"
            : "mysql".equals (_name)
            ? "native(Format=\"select nextval({0})\")"
            : "native(Format=\"select nextval(''{0}'')\")";
        String dbClass = "db-class(TableName=CLASS_SEQ, "
            + "PrimaryKeyColumn=CLS_NAME)";
        String[] plugins = { "db", dbClass, "sjvm", nativ };
        for (int i = 0; i < plugins.length; i++)
        {
            JDBCConfigurationImpl conf = _db.newConfiguration ();
            conf.setSequenceFactory (plugins[i]);
            // The == comparison works because plugins holds this very String object.
            if (plugins[i] == nativ)
                execute (conf, "CREATE SEQUENCE JDOSEQUENCE START WITH 1");
            // The loader holds the model classes, so Dept is loaded through it rather than the
            // test's own loader.
            ClassLoader loader = _db.model (conf);
            PersistenceManagerFactory pmf = _db.pmf (conf);
            PersistenceManager pm = pmf.getPersistenceManager ();
            try
            {
                SequenceGenerator gen = ((KodoPersistenceManager) pm)
                    .getStoreManager (true).getSequenceGenerator
                    (Class.forName ("kodo.jdbcmodel.Dept", true, loader));
                // Starting at 0 means the first id must be positive, and each later id must be
                // larger than the one before.
                long last = 0;
                for (int j = 0; j < 60; j++)
                {
                    long next = gen.getNext ().longValue ();
                    assertTrue (plugins[i] + ": " + next, next > last);
                    last = next;
                }
                if (plugins[i] == dbClass)
                    assertClassRow (conf, last);
            }
            finally
            {
                pm.close ();
                pmf.close ();
            }
        }
    }

    /**
     * Two factories on one table, taking small blocks in turn, never
     * give the same value; the table is made on first use.
     */
    @Test
    public void testSharedTable ()
        throws Exception
    {
        JDBCConfigurationImpl conf = _db.newConfiguration ();
        // The second configuration is a copy made through properties, so the second factory has
        // its own data source and connection pool on the same database.
        JDBCConfigurationImpl conf2 = new JDBCConfigurationImpl (false);
        conf2.fromProperties (conf.toProperties ());
        TestLicense.grant (conf2);
        DBSequenceFactory[] seqs = { new DBSequenceFactory (),
            new DBSequenceFactory () };
        DataSource[] ds = { conf.getDataSource2 (null),
            conf2.getDataSource2 (null) };
        seqs[0].setConfiguration (conf);
        seqs[1].setConfiguration (conf2);
        Set seen = new HashSet ();
        for (int i = 0; i < 2; i++)
        {
            seqs[i].setTableName ("SEQ_TEST");
            // With an increment of 3 each factory takes small blocks, and alternating by i % 2
            // interleaves the blocks; Set.add returns false on any duplicate value.
            seqs[i].setIncrement (3);
        }
        try
        {
            for (int i = 0; i < 20; i++)
                assertTrue (seen.add (Long.valueOf (seqs[i % 2].getNext
                    (null, ds[i % 2]))));
        }
        finally
        {
            conf2.close ();
            conf.close ();
        }
    }

    /**
     * The program prints the next value of each class's sequence.
     */
    @Test
    public void testMain ()
        throws Exception
    {
        if (!"hsql".equals (_name))
            return;
        JDBCConfigurationImpl conf = _db.newConfiguration ();
        ClassLoader loader = _db.model (conf);
        // Oracle syntax is switched on so the sequence statements the program sends are accepted,
        // and the sequence starts at 7 so the printed value can be recognised.
        execute (conf, "SET DATABASE SQL SYNTAX ORA TRUE");
        execute (conf, "CREATE SEQUENCE JDOSEQUENCE START WITH 7");

        ClassLoader old = Thread.currentThread ().getContextClassLoader ();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        // The context loader is set so the program can find the model class, and System.out is
        // replaced so the output can be captured; both are restored in the finally block.
        Thread.currentThread ().setContextClassLoader (loader);
        System.setOut (new PrintStream (buf, true));
        try
        {
            ClassSequenceFactory.main (new String[]{
                "-ConnectionURL", conf.getConnectionURL (),
                "-ConnectionDriverName", conf.getConnectionDriverName (),
                "-ConnectionUserName", conf.getConnectionUserName (),
                "-ConnectionPassword", (conf.getConnectionPassword () == null)
                    ? "" : conf.getConnectionPassword (),
                "kodo.jdbcmodel.Dept" });
        }
        finally
        {
            System.setOut (out);
            Thread.currentThread ().setContextClassLoader (old);
            conf.close ();
        }
        // Printing 7 shows the program reports the sequence's next value.
        assertEquals ("kodo.jdbcmodel.Dept: 7", buf.toString ().trim ());
    }

    /**
     * The class sequence table is keyed by CLS_NAME and holds the model's
     * root class with a next value past <code>last</code>.
     */
    private static void assertClassRow (JDBCConfigurationImpl conf,
        long last)
        throws Exception
    {
        Connection conn = conf.getDataSource2 (null).getConnection ();
        try
        {
            ResultSet rs = conn.createStatement ().executeQuery
                ("SELECT CLS_NAME, SEQUENCE_VALUE FROM CLASS_SEQ");
            // There must be exactly one row: the root class's name, with a stored value past the
            // last id handed out.
            assertTrue (rs.next ());
            assertEquals ("kodo.jdbcmodel.Dept", rs.getString (1));
            assertTrue (rs.getLong (2) > last);
            assertFalse (rs.next ());
        }
        finally
        {
            conn.close ();
        }
    }

    private static void execute (JDBCConfigurationImpl conf, String sql)
        throws Exception
    {
        Connection conn = conf.getDataSource2 (null).getConnection ();
        try
        {
            Statement stmnt = conn.createStatement ();
            stmnt.execute (sql);
            stmnt.close ();
            // The statement is committed when auto-commit is off, so other connections see the DDL
            // or sequence.
            if (!conn.getAutoCommit ())
                conn.commit ();
        }
        finally
        {
            conn.close ();
        }
    }
}
