/*
 * Migrates old-format JDO metadata for a two-class model, Company and Person, to the current
 * metadata and mapping format. Each test works on a fresh copy of the enhanced model made by
 * model(). testMigrate runs Kodo2Migrator through a loader whose Hiding parent keeps the test
 * class path's copies of the model resources out of sight. It checks the rewritten package.jdo,
 * its backup and the new package.mapping, then builds the old schema by hand, validates and reads
 * the rows back. testAntTask splits the metadata into one file per class and runs the Ant task
 * over them.
 */
package kodo.jdbc.migration.kodo2;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.enhance.TestModel;
import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Old-format metadata becomes current metadata and mapping.
 */
public class Kodo2MigratorTest
{
    /**
     * PKG and PATH name the same package in dotted and resource-path form; Hiding filters on PATH.
     */
    private static final String PKG = "kodo.jdbc.migration.kodo2.model";
    private static final String PATH = "kodo/jdbc/migration/kodo2/model/";

    /**
     * On the old schema, the mapping tool validates the migrated files and
     * the runtime loads the rows.
     */
    @Test
    public void testMigrate ()
        throws Exception
    {
        JDBCConfigurationImpl conf = ((TestDB) ((Object[]) TestDB.params ().
            iterator ().next ())[1]).newConfiguration ();
        File dir = model ();
        // The copy's directory comes first, and Hiding makes every lookup for a resource under
        // PATH fall through to it.
        ClassLoader loader = new URLClassLoader (new URL[]{ dir.toURI ().
            toURL () }, new Hiding (getClass ().getClassLoader ()));
        File jdo = new File (dir, PATH + "package.jdo");
        // The old-format configuration only needs its dictionary class here; the database
        // connection comes from conf.
        JDBCSimpleConfiguration kodo2 = new JDBCSimpleConfiguration (false);
        kodo2.setDictionaryClass
            ("com.belridex.kodo.impl.jdbc.schema.dict.HSQLDictionary");
        assertTrue (Kodo2Migrator.run (conf, kodo2, new String[]{
            jdo.getPath () }, null, loader));

        String meta = read (jdo);
        // The migrated metadata must carry the inverse-owner and jdbc-size extensions, and must
        // have dropped the data-column and "tt" forms.
        assertTrue (meta.indexOf ("key=\"inverse-owner\" value=\"employer\"")
            != -1);
        assertTrue (meta.indexOf ("key=\"jdbc-size\" value=\"-1\"") != -1);
        assertEquals (-1, meta.indexOf ("data-column"));
        assertEquals (-1, meta.indexOf ("\"tt\""));
        // The migrator keeps the original as package.jdo~ and writes the mapping as
        // package.mapping next to it.
        assertTrue (new File (dir, PATH + "package.jdo~").exists ());
        assertTrue (read (new File (dir, PATH + "package.mapping")).indexOf
            ("type=\"one-many\" ref-column.FIRM_ID=\"FIRM\" table=\"PEOPLE\"")
            != -1);

        Thread thread = Thread.currentThread ();
        ClassLoader old = thread.getContextClassLoader ();
        thread.setContextClassLoader (loader);
        try
        {
            // The old schema is made by hand, so the validation below checks the migrated mapping
            // against tables the tool did not create.
            Connection conn = DriverManager.getConnection
                (conf.getConnectionURL (), "SA", "");
            Statement stmnt = conn.createStatement ();
            stmnt.executeUpdate ("CREATE TABLE FIRMS (FIRM_ID BIGINT PRIMARY "
                + "KEY, FIRM_LOCK INTEGER, FIRM_KIND VARCHAR(255), FIRM_NAME "
                + "VARCHAR(255))");
            stmnt.executeUpdate ("CREATE TABLE PEOPLE (PID BIGINT PRIMARY KEY, "
                + "VERS INTEGER, KIND VARCHAR(255), FULL_NAME VARCHAR(255), "
                + "AGE INTEGER, NOTES CLOB, FIRM BIGINT)");
            // The KIND columns hold full class names, which is what the migrated mapping is
            // expected to read to pick each row's class.
            stmnt.executeUpdate ("INSERT INTO FIRMS VALUES (1, 1, '" + PKG
                + ".Company', 'Acme')");
            stmnt.executeUpdate ("INSERT INTO PEOPLE VALUES (7, 1, '" + PKG
                + ".Person', 'Ann', 42, 'long text', 1)");
            // The third boolean is true here, unlike the other validate runs in these tests, so
            // the schema is read from the database before validating.
            assertTrue (MappingTool.run (conf, "validate", new String[]{
                jdo.getPath () }, null, "none", false, false, true, true, true,
                true, null, loader));
            conn.close ();

            PersistenceManagerFactory pmf = TestDB.pmf (conf);
            PersistenceManager pm = pmf.getPersistenceManager ();
            Iterator itr = pm.getExtent (Class.forName (PKG + ".Person",
                true, loader), false).iterator ();
            Object person = itr.next ();
            assertEquals ("Ann", TestDB.get (person, "name"));
            assertEquals (new Integer (42), TestDB.get (person, "age"));
            assertEquals ("long text", TestDB.get (person, "notes"));
            Object firm = TestDB.get (person, "employer");
            assertEquals ("Acme", TestDB.get (firm, "name"));
            // Copying staff into a HashSet makes the comparison plain set equality, whatever Set
            // type the runtime returns.
            assertEquals (Collections.singleton (person), new java.util.HashSet
                ((Set) TestDB.get (firm, "staff")));
            pm.close ();
            pmf.close ();
        }
        finally
        {
            thread.setContextClassLoader (old);
        }
    }

    /**
     * The Ant task migrates the metadata files of its fileset, the
     * mapping going to its file.
     */
    @Test
    public void testAntTask ()
        throws Exception
    {
        File dir = model ();
        File pkg = new File (dir, PATH);
        String jdo = read (new File (pkg, "package.jdo"));
        new File (pkg, "package.jdo").delete ();
        // This split relies on Company preceding Person in package.jdo. Company.jdo keeps
        // everything before Person's class plus the closing tags, and Person.jdo keeps the header
        // plus everything from Person on.
        int start = jdo.indexOf ("<class name=\"Person\"");
        int end = jdo.indexOf ("</package>");
        write (new File (pkg, "Company.jdo"), jdo.substring (0, start)
            + jdo.substring (end));
        write (new File (pkg, "Person.jdo"), jdo.substring (0, jdo.indexOf
            ("<class name=\"Company\"")) + jdo.substring (start));
        File build = new File (dir, "build.xml");
        // The task's file attribute collects the mapping of every file in the fileset into one
        // out.mapping. Its own mem database and the classpath of the copied model are configured
        // inline.
        write (build, "<project default=\"m\"><taskdef name=\"kodo2\" "
            + "classname=\"kodo.jdbc.ant.Kodo2MigratorTask\"/>"
            + "<target name=\"m\"><kodo2 file=\"${dir}/out.mapping\" "
            + "ConnectionDriverName=\"org.hsqldb.jdbc.JDBCDriver\" "
            + "ConnectionURL=\"jdbc:hsqldb:mem:kodo2ant\" "
            + "ConnectionUserName=\"SA\"><classpath path=\"${dir}\"/>"
            + "<fileset dir=\"${dir}\" includes=\"**/*.jdo\"/>"
            + "</kodo2></target></project>");

        Project project = new Project ();
        project.init ();
        // ${dir} in the build file resolves to the model copy only because the property is set
        // before configureProject parses it.
        project.setProperty ("dir", dir.getPath ());
        ProjectHelper.configureProject (project, build);
        project.executeTarget ("m");
        String mapping = read (new File (dir, "out.mapping"));
        assertTrue (mapping.indexOf ("<jdbc-class-map type=\"base\" "
            + "pk-column=\"PID\" table=\"PEOPLE\"/>") != -1);
        assertTrue (mapping.indexOf ("<jdbc-field-map type=\"clob\" "
            + "column=\"NOTES\"/>") != -1);
        // No per-file Person.mapping is written when the task names a mapping file, yet Person.jdo
        // is still rewritten in place.
        assertFalse (new File (pkg, "Person.mapping").exists ());
        assertTrue (read (new File (pkg, "Person.jdo")).indexOf ("jdbc-size")
            != -1);
    }

    /**
     * A new copy of the enhanced model with its old-format metadata, in a
     * folder whose name holds a space.
     */
    private static File model ()
        throws Exception
    {
        // TestModel.loader returns a URLClassLoader whose first URL is the enhanced model's root
        // directory.
        URLClassLoader enhanced = (URLClassLoader) TestModel.loader (PKG,
            new String[]{ PKG + ".Company", PKG + ".Person" });
        Path from = new File (enhanced.getURLs ()[0].toURI ()).toPath ();
        // The space in the folder name makes every path in these tests go through code that must
        // cope with spaces.
        Path to = TestModel.tempDir ("kodo2 model").toPath ();
        // Files.walk visits each directory before its contents, so the directories exist by the
        // time their files are copied. The try block closes the stream.
        try (Stream s = Files.walk (from))
        {
            for (Iterator itr = s.iterator (); itr.hasNext ();)
            {
                Path p = (Path) itr.next ();
                // Relativizing against from and resolving the string form against to maps each
                // path into the new tree; the root maps to to itself.
                Path dest = to.resolve (from.relativize (p).toString ());
                if (Files.isDirectory (p))
                    Files.createDirectories (dest);
                else
                    Files.copy (p, dest);
            }
        }
        return to.toFile ();
    }

    private static String read (File file)
        throws IOException
    {
        // Both helpers use UTF-8, so the substring searches and splits above work on the same text
        // that gets written back.
        return new String (Files.readAllBytes (file.toPath ()), "UTF-8");
    }

    private static void write (File file, String text)
        throws IOException
    {
        Files.write (file.toPath (), text.getBytes ("UTF-8"));
    }

    /**
     * Hides the model resources of the test class path, so that only the
     * copies being migrated are found.
     */
    private static class Hiding
        extends ClassLoader
    {
        Hiding (ClassLoader parent)
        {
            super (parent);
        }

        /**
         * Only resource lookups are filtered; class loading still delegates to the parent
         * unchanged.
         */
        public URL getResource (String name)
        {
            return name.startsWith (PATH) ? null : super.getResource (name);
        }

        public Enumeration getResources (String name)
            throws IOException
        {
            // Returns an empty enumeration rather than null, so callers that iterate all matching
            // resources see none.
            return name.startsWith (PATH) ? Collections.emptyEnumeration ()
                : super.getResources (name);
        }
    }
}
