/*
 * Checks the migration of old-format properties files to the current keys: by the main method with
 * and without -f, by the Ant task, and by starting the runtime on the result. The OLD text is
 * written out by write(), migrated, loaded back by read() and checked by assertMigrated.
 * testRuntimeReadsMigrated writes its own minimal files, each on a separate in-memory database. It
 * then stores and re-reads a Dept and looks for a positive value in the sequence table.
 */
package kodo.jdbc.migration.kodo2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Old-format properties become the current form.
 */
public class Kodo2PropertiesTest
{
    /**
     * Properties.load accepts ':' as the key separator, so this old text loads as five keys. One
     * is a custom key that the migration must keep.
     */
    private static final String OLD =
        "javax.jdo.option.Optimistic: true\n"
        + "com.belridex.kodo.LicenseKey: ABC\n"
        + "javax.jdo.option.MaxPool: 20\n"
        + "javax.jdo.option.MinPool: 2\n"
        + "com.example.Custom: x\n";

    /**
     * The main with -f writes there and leaves the source; without, the
     * source is rewritten after a backup.
     */
    @Test
    public void testMain ()
        throws Exception
    {
        File dir = TestModel.tempDir ("kodo2props");
        File old = write (new File (dir, "kodo.properties"));
        File out = new File (dir, "out.properties");
        Kodo2Properties.main (new String[]{ "-f", out.getPath (),
            old.getPath () });
        // With -f the result goes to out, and the source keeps its old license key name.
        assertMigrated (read (out));
        assertEquals ("ABC", read (old).getProperty
            ("com.belridex.kodo.LicenseKey"));

        // Without -f the source is rewritten in place, and the old content survives in
        // kodo.properties~.
        Kodo2Properties.main (new String[]{ old.getPath () });
        assertMigrated (read (old));
        assertEquals ("20", read (new File (dir, "kodo.properties~")).
            getProperty ("javax.jdo.option.MaxPool"));
    }

    /**
     * The Ant task migrates the files of its fileset to its file.
     */
    @Test
    public void testAntTask ()
        throws Exception
    {
        File dir = TestModel.tempDir ("kodo2ant");
        write (new File (dir, "kodo.properties"));
        File build = new File (dir, "build.xml");
        OutputStream out = new FileOutputStream (build);
        out.write (("<project default=\"m\"><taskdef name=\"kodo2props\" "
            + "classname=\"kodo.jdbc.ant.Kodo2PropertiesTask\"/>"
            + "<target name=\"m\"><kodo2props file=\"${dir}/out.properties\">"
            + "<fileset dir=\"${dir}\" includes=\"kodo.properties\"/>"
            + "</kodo2props></target></project>").getBytes ("UTF-8"));
        out.close ();

        Project project = new Project ();
        project.init ();
        project.setProperty ("dir", dir.getPath ());
        ProjectHelper.configureProject (project, build);
        project.executeTarget ("m");
        assertMigrated (read (new File (dir, "out.properties")));
    }

    /**
     * A plain old file, and one naming the old sequence factory, migrate
     * to a file that the runtime runs on: an object is stored with its id
     * from the sequence table the migration names.
     */
    @Test
    public void testRuntimeReadsMigrated ()
        throws Exception
    {
        File dir = TestModel.tempDir ("kodo2run");
        // Entry 0 appends no line; entry 1 names the old sequence factory. Both must end with a
        // JDO_SEQUENCEX table holding a positive value.
        String[] seqs = new String[]{ "", "com.belridex.kodo.impl.jdbc."
            + "SequenceFactoryClass: com.belridex.kodo.impl.jdbc.schema."
            + "DBSequenceFactory\n" };
        for (int i = 0; i < seqs.length; i++)
        {
            File old = new File (dir, "old" + i + ".properties");
            OutputStream out = new FileOutputStream (old);
            // Each pass uses its own mem database, kodo2run0 or kodo2run1, so the sequence table
            // checked below comes only from that pass. ISO-8859-1 matches the encoding
            // Properties.load uses for streams.
            out.write (("javax.jdo.option.ConnectionURL: jdbc:hsqldb:mem:"
                + "kodo2run" + i + "\njavax.jdo.option.ConnectionDriverName: "
                + "org.hsqldb.jdbc.JDBCDriver\njavax.jdo.option."
                + "ConnectionUserName: SA\njavax.jdo.option."
                + "ConnectionPassword: \n" + seqs[i]).getBytes ("ISO-8859-1"));
            out.close ();
            File migrated = new File (dir, "new" + i + ".properties");
            Kodo2Properties.main (new String[]{ "-f", migrated.getPath (),
                old.getPath () });

            JDBCConfigurationImpl conf = new JDBCConfigurationImpl ();
            // The configuration is built only from the migrated file, with a test license granted
            // first.
            TestLicense.grant (conf);
            conf.fromProperties (read (migrated));
            ClassLoader loader = TestDB.model (conf);
            Thread.currentThread ().setContextClassLoader (loader);
            PersistenceManagerFactory pmf = TestDB.pmf (conf);
            PersistenceManager pm = pmf.getPersistenceManager ();
            pm.currentTransaction ().begin ();
            Object dept = TestDB.create (loader, "Dept",
                new Object[]{ "Sales" });
            pm.makePersistent (dept);
            pm.currentTransaction ().commit ();
            // The object is read back through a new manager, so the name comes from the store
            // rather than from the first manager's cache.
            Object id = pm.getObjectId (dept);
            pm.close ();
            pm = pmf.getPersistenceManager ();
            assertEquals ("Sales", TestDB.get (pm.getObjectById (id, true),
                "name"));
            pm.close ();

            Connection conn = DriverManager.getConnection
                ("jdbc:hsqldb:mem:kodo2run" + i, "SA", "");
            // A row in JDO_SEQUENCEX with a positive SEQUENCEX shows the stored object's id came
            // from the table the migrated file names.
            ResultSet rs = conn.createStatement ().executeQuery
                ("SELECT PKX, SEQUENCEX FROM JDO_SEQUENCEX");
            assertTrue (rs.next ());
            assertTrue (rs.getLong (2) > 0);
            conn.close ();
        }
    }

    private static void assertMigrated (Properties props)
    {
        // Optimistic and the custom key keep their values, LicenseKey moves under the kodo prefix,
        // MaxPool becomes MaxActive=20 in kodo.ConnectionFactoryProperties, and MinPool is
        // dropped.
        assertEquals ("true", props.getProperty
            ("javax.jdo.option.Optimistic"));
        assertEquals ("ABC", props.getProperty ("kodo.LicenseKey"));
        assertTrue (props.getProperty ("kodo.ConnectionFactoryProperties").
            indexOf ("MaxActive=20") != -1);
        assertEquals ("x", props.getProperty ("com.example.Custom"));
        assertNull (props.getProperty ("javax.jdo.option.MinPool"));
        assertNull (props.getProperty ("com.belridex.kodo.LicenseKey"));
    }

    private static File write (File file)
        throws IOException
    {
        OutputStream out = new FileOutputStream (file);
        out.write (OLD.getBytes ("ISO-8859-1"));
        out.close ();
        // Returns the file so that callers can write and name it in one step.
        return file;
    }

    private static Properties read (File file)
        throws IOException
    {
        Properties props = new Properties ();
        InputStream in = new FileInputStream (file);
        try
        {
            // The stream is closed even when loading throws.
            props.load (in);
        }
        finally
        {
            in.close ();
        }
        return props;
    }
}
