/*
 * Builds a small TopLink workbench project on disk and runs the migration tools over it. The
 * project has a database file with a login, one file per table, one file per class, and a project
 * XML of descriptors. The first test creates and fills matching tables on the first test database
 * and runs TopLinkMigrator. It checks the generated files, compiles the sources with the Eclipse
 * batch compiler, enhances the classes, then reads the rows back through a new factory that loads
 * the enhanced classes. The second test converts the same project's login into a properties file
 * and reads it back. project must run before either tool, since both read the files it writes.
 */
package kodo.jdbc.migration.toplink;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.conf.JDOConfigurationImpl;
import kodo.conf.TestLicense;
import kodo.enhance.JDOEnhancer;
import kodo.enhance.TestModel;
import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A small TopLink workbench project becomes metadata,
 * mappings, id classes and sources that compile, enhance and read rows;
 * its login becomes connection properties.
 */
public class TopLinkMigratorTest
{
    /**
     * Package prefix ending in a dot, so PKG + "Emp" is a qualified class name; it also forms
     * class file names such as Class/kodo.tlmodel.Emp.xml.
     */
    private static final String PKG = "kodo.tlmodel.";
    /**
     * Mapping type written into every mapping that direct builds.
     */
    private static final String DIRECT
        = "oracle.toplink.mappings.DirectToFieldMapping";

    private static void write (File file, String xml)
        throws Exception
    {
        // Parent directories are made first so nested paths under tl/ can be written; Files.write
        // replaces any existing file.
        file.getParentFile ().mkdirs ();
        Files.write (file.toPath (), xml.getBytes ("UTF-8"));
    }

    private static String direct (String attr, String field)
    {
        // Maps one attribute to one table-qualified column; for example, direct ("id", "DEPT.ID").
        return "<database-mapping><attribute-name>" + attr
            + "</attribute-name><field-name>" + field + "</field-name><type>"
            + DIRECT + "</type></database-mapping>";
    }

    private static String desc (String cls, String table, String body)
    {
        // Every descriptor has one table whose primary key is its ID column; desc ("Dept", "DEPT",
        // ...) gives key DEPT.ID, and body is placed raw after the key fields.
        return "<descriptor><java-class>" + PKG + cls + "</java-class><tables>"
            + "<table>" + table + "</table></tables><primary-key-fields>"
            + "<field>" + table + ".ID</field></primary-key-fields>" + body
            + "</descriptor>";
    }

    /**
     * A class file of the workbench: fields as name, type[, item type].
     */
    private static void classFile (File proj, String cls, String sup,
        String[][] fields)
        throws Exception
    {
        StringBuffer buf = new StringBuffer ("<Class><name>" + PKG + cls
            + "</name>");
        // Only Manager passes a superclass, so only its class file names a parent (Emp).
        if (sup != null)
            buf.append ("<superclass>" + PKG + sup + "</superclass>");
        buf.append ("<attributes>");
        // Each attribute is written as an ArrayType with dimensionality 0; a third entry becomes
        // the itemType, which is how the Set fields name their element class.
        for (int i = 0; i < fields.length; i++)
            buf.append ("<ClassAttribute><name>" + fields[i][0] + "</name>"
                + "<attributeType><ArrayType><type>" + fields[i][1] + "</type>"
                + "<dimensionality>0</dimensionality></ArrayType>"
                + "</attributeType>" + ((fields[i].length > 2) ? "<itemType>"
                + fields[i][2] + "</itemType>" : "") + "</ClassAttribute>");
        write (new File (proj, "Class/" + PKG + cls + ".xml"), buf
            + "</attributes></Class>");
    }

    /**
     * A table file: columns as name, type, "pk" or null.
     */
    private static void table (File proj, String name, String[][] cols)
        throws Exception
    {
        // Root of one table file; its shortName must match a table listed in db.xml.
        StringBuffer buf = new StringBuffer ("<Table><shortName>" + name
            + "</shortName><fields>");
        // Only the row length is tested for the key flag, so any third entry marks a primary key.
        // VARCHAR columns get size 100 to match VARCHAR(100) in the test's DDL.
        for (int i = 0; i < cols.length; i++)
            buf.append ("<DatabaseField><name>" + cols[i][0] + "</name><type>"
                + cols[i][1] + "</type>" + ("VARCHAR".equals (cols[i][1])
                ? "<size>100</size>" : "") + ((cols[i].length > 2)
                ? "<primaryKey>true</primaryKey>" : "") + "</DatabaseField>");
        write (new File (proj, "Table/" + name + ".xml"), buf
            + "</fields></Table>");
    }

    /**
     * The workbench project "tl" under <code>home</code>; returns the
     * project XML.
     */
    private static File project (File home, String url)
        throws Exception
    {
        // The directory name tl matches the "-project tl" argument given to the migrator.
        File proj = new File (home, "tl");
        // The file name db matches "-database db" and the path the properties test reads. The
        // login gives the driver, the URL passed in, and user SA, with no password element.
        write (new File (proj, "Database/db.xml"), "<Database><tables>"
            + "<table>DEPT</table><table>EMP</table><table>MANAGER</table>"
            + "<table>PROJECT</table><table>EMP_PROJ</table></tables>"
            + "<loginInfos><LoginInfo><driverClass>org.hsqldb.jdbc.JDBCDriver"
            + "</driverClass><url>" + url + "</url><name>SA</name>"
            + "</LoginInfo></loginInfos></Database>");
        // One key column row shared by four tables; EMP_PROJ has no primary key.
        String[] pk = { "ID", "INTEGER", "pk" };
        table (proj, "DEPT", new String[][]{ pk, { "NAME", "VARCHAR" },
            { "VERSION", "INTEGER" } });
        table (proj, "EMP", new String[][]{ pk, { "NAME", "VARCHAR" },
            { "CLS", "VARCHAR" }, { "DEPT_ID", "INTEGER" } });
        table (proj, "MANAGER", new String[][]{ pk, { "LVL", "INTEGER" } });
        table (proj, "PROJECT", new String[][]{ pk, { "TITLE", "VARCHAR" } });
        table (proj, "EMP_PROJ", new String[][]{ { "EMP_ID", "INTEGER" },
            { "PROJ_ID", "INTEGER" } });

        String str = "java.lang.String";
        // Dept.emps holds Emp and Emp.projects holds Project through their item types; Manager
        // declares only level and gets the rest from its superclass Emp.
        classFile (proj, "Dept", null, new String[][]{ { "id", "int" },
            { "name", str }, { "emps", "java.util.Set", PKG + "Emp" } });
        classFile (proj, "Emp", null, new String[][]{ { "id", "int" },
            { "name", str }, { "dept", PKG + "Dept" },
            { "projects", "java.util.Set", PKG + "Project" } });
        classFile (proj, "Manager", "Emp", new String[][]{ { "level",
            "int" } });
        classFile (proj, "Project", null, new String[][]{ { "id", "int" },
            { "title", str } });

        // The project XML sits beside the tl directory under home and is passed as the migrator's
        // last argument.
        File xml = new File (home, "tl.xml");
        // Dept maps emps one-to-many from DEPT.ID to EMP.DEPT_ID with partner dept, and locks on
        // DEPT.VERSION. Emp uses EMP.CLS as class indicator, a one-to-one dept through
        // EMP.DEPT_ID, and many-to-many projects through EMP_PROJ. Manager names Emp as parent and
        // maps only level to MANAGER.LVL.
        write (xml, "<project><descriptors>"
            + desc ("Dept", "DEPT", "<mappings>" + direct ("id", "DEPT.ID")
            + direct ("name", "DEPT.NAME") + "<database-mapping>"
            + "<attribute-name>emps</attribute-name><reference-class>" + PKG
            + "Emp</reference-class><relationship-partner-attribute-name>dept"
            + "</relationship-partner-attribute-name><source-key-fields><field>"
            + "DEPT.ID</field></source-key-fields><target-foreign-key-fields>"
            + "<field>EMP.DEPT_ID</field></target-foreign-key-fields><type>"
            + "oracle.toplink.mappings.OneToManyMapping</type>"
            + "</database-mapping></mappings><locking-policy>"
            + "<descriptor-locking-policy><type>oracle.toplink.descriptors."
            + "VersionLockingPolicy</type><write-lock-field>DEPT.VERSION"
            + "</write-lock-field></descriptor-locking-policy>"
            + "</locking-policy>")
            + desc ("Emp", "EMP", "<inheritance-policy>"
            + "<descriptor-inheritance-policy><class-indicator-field>EMP.CLS"
            + "</class-indicator-field></descriptor-inheritance-policy>"
            + "</inheritance-policy><mappings>" + direct ("id", "EMP.ID")
            + direct ("name", "EMP.NAME") + "<database-mapping><attribute-name>"
            + "dept</attribute-name><reference-class>" + PKG + "Dept"
            + "</reference-class><foreign-key-fields><field>EMP.DEPT_ID</field>"
            + "</foreign-key-fields><source-to-target-key-field-associations>"
            + "<association><association-key>EMP.DEPT_ID</association-key>"
            + "<association-value>DEPT.ID</association-value></association>"
            + "</source-to-target-key-field-associations><type>oracle.toplink."
            + "mappings.OneToOneMapping</type></database-mapping>"
            + "<database-mapping><attribute-name>projects</attribute-name>"
            + "<reference-class>" + PKG + "Project</reference-class>"
            + "<relation-table>EMP_PROJ</relation-table><source-key-fields>"
            + "<field>EMP.ID</field></source-key-fields>"
            + "<source-relation-key-fields><field>EMP_PROJ.EMP_ID</field>"
            + "</source-relation-key-fields><target-key-fields><field>"
            + "PROJECT.ID</field></target-key-fields>"
            + "<target-relation-key-fields><field>EMP_PROJ.PROJ_ID</field>"
            + "</target-relation-key-fields><type>oracle.toplink.mappings."
            + "ManyToManyMapping</type></database-mapping></mappings>")
            + desc ("Manager", "MANAGER", "<inheritance-policy>"
            + "<descriptor-inheritance-policy><parent-class>" + PKG + "Emp"
            + "</parent-class></descriptor-inheritance-policy>"
            + "</inheritance-policy><mappings>" + direct ("level",
            "MANAGER.LVL") + "</mappings>")
            + desc ("Project", "PROJECT", "<mappings>" + direct ("id",
            "PROJECT.ID") + direct ("title", "PROJECT.TITLE") + "</mappings>")
            + "</descriptors></project>");
        return xml;
    }

    @Test
    public void testMigrateCompileAndLoad ()
        throws Exception
    {
        // Uses the TestDB from the first parameter row; as in the parameterized constructors,
        // index 1 of each row is the TestDB.
        TestDB db = (TestDB) ((Object[]) TestDB.params ().iterator ().next ())
            [1];
        JDBCConfigurationImpl conf = db.newConfiguration ();
        Connection conn = conf.getDataSource2 (null).getConnection ();
        Statement stmnt = conn.createStatement ();
        // Ann is a plain Emp and Bob a Manager, with level 3 in MANAGER row 2. Both belong to
        // department 1, and Bob works on project 7. CLS stores the qualified class name that the
        // class indicator field reads.
        String[] sql = {
            "CREATE TABLE DEPT (ID INTEGER PRIMARY KEY, NAME VARCHAR(100), "
                + "VERSION INTEGER)",
            "CREATE TABLE EMP (ID INTEGER PRIMARY KEY, NAME VARCHAR(100), "
                + "CLS VARCHAR(100), DEPT_ID INTEGER)",
            "CREATE TABLE MANAGER (ID INTEGER PRIMARY KEY, LVL INTEGER)",
            "CREATE TABLE PROJECT (ID INTEGER PRIMARY KEY, TITLE VARCHAR(100))",
            "CREATE TABLE EMP_PROJ (EMP_ID INTEGER, PROJ_ID INTEGER)",
            "INSERT INTO DEPT VALUES (1, 'R&D', 1)",
            "INSERT INTO EMP VALUES (1, 'Ann', '" + PKG + "Emp', 1)",
            "INSERT INTO EMP VALUES (2, 'Bob', '" + PKG + "Manager', 1)",
            "INSERT INTO MANAGER VALUES (2, 3)",
            "INSERT INTO PROJECT VALUES (7, 'Atlas')",
            "INSERT INTO EMP_PROJ VALUES (2, 7)" };
        for (int i = 0; i < sql.length; i++)
            stmnt.execute (sql[i]);
        // Rows are written and the connection closed before the migrator runs.
        stmnt.close ();
        conn.close ();

        File home = TestModel.tempDir ("toplink");
        // The login written into db.xml carries this database's URL.
        File xml = project (home, conf.getConnectionURL ());
        File base = TestModel.tempDir ("tl-out");
        TopLinkConfig config = new TopLinkConfig (conf.getLog
            ("kodo.MetaData"));
        // -topLinkHome and -project locate home/tl, -database names db.xml, -baseDir sets the
        // output root, -writeSrc asks for Java sources, and -schemaFile names the schema file
        // written under base.
        new TopLinkMigrator ().main (new String[]{ "-topLinkHome",
            home.getPath (), "-project", "tl", "-database", "db", "-baseDir",
            base.getPath (), "-writeSrc", "true",
            "-schemaFile", "schema.xml", xml.getPath () }, config, conf);
        File pkg = new File (base, "kodo/tlmodel");
        // Metadata, mapping and id class sources are written in the package directory, while
        // schema.xml is written at the base root.
        assertTrue (new File (pkg, "package.jdo").exists ());
        assertTrue (new File (pkg, "package.mapping").exists ());
        assertTrue (new File (pkg, "EmpId.java").exists ());
        assertTrue (new File (base, "schema.xml").exists ());

        // compile as the test model is compiled, then enhance
        File classes = TestModel.tempDir ("tl-classes");
        // bootClassPath is a non-public static method of TestModel, reached by reflection and
        // invoked with a null receiver.
        Method boot = TestModel.class.getDeclaredMethod ("bootClassPath");
        boot.setAccessible (true);
        // Compliance 1.5, source 1.4 and target 1.5, with warnings off; passing the package
        // directory compiles every .java file in it.
        String[] args = { "-1.5", "-source", "1.4", "-target", "1.5",
            "-nowarn", "-bootclasspath", ((File) boot.invoke (null)).getPath (),
            "-d", classes.getPath (), pkg.getPath () };
        // Both compiler streams write into err, so a failed compile shows its messages in the
        // assertion text.
        StringWriter err = new StringWriter ();
        assertTrue (err.toString (), BatchCompiler.compile (args,
            new PrintWriter (err), new PrintWriter (err), null));
        File out = TestModel.tempDir ("tl-enhanced");
        // Every non-source output, such as package.jdo and package.mapping, is copied beside both
        // the compiled and the enhanced classes. This lets the enhancer and the later loader find
        // the metadata next to the classes.
        File[] files = pkg.listFiles ();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].getName ().endsWith (".java"))
                continue;
            new File (classes, "kodo/tlmodel").mkdirs ();
            new File (out, "kodo/tlmodel").mkdirs ();
            Files.copy (files[i].toPath (), new File (classes, "kodo/tlmodel/"
                + files[i].getName ()).toPath ());
            Files.copy (files[i].toPath (), new File (out, "kodo/tlmodel/"
                + files[i].getName ()).toPath ());
        }
        JDOConfigurationImpl enh = new JDOConfigurationImpl ();
        TestLicense.grant (enh);
        // The four model classes plus three id classes; no ManagerId is listed.
        String[] types = { PKG + "Dept", PKG + "DeptId", PKG + "Emp",
            PKG + "EmpId", PKG + "Manager", PKG + "Project", PKG + "ProjectId" };
        // The enhancer reads classes through a loader over the compiler output and writes enhanced
        // classes to out.
        JDOEnhancer.run (enh, types, null, out, TestModel.loader (classes),
            null, true);
        enh.close ();

        ClassLoader loader = TestModel.loader (out);
        ClassLoader old = Thread.currentThread ().getContextClassLoader ();
        // The enhanced classes must be the context loader's view while the factory is built and
        // used; the finally block restores the old loader.
        Thread.currentThread ().setContextClassLoader (loader);
        JDBCConfigurationImpl conf2 = db.newConfiguration ();
        // A fresh configuration pointed at the same URL, so the factory sees the tables filled
        // above.
        conf2.setConnectionURL (conf.getConnectionURL ());
        PersistenceManagerFactory pmf = TestDB.pmf (conf2);
        PersistenceManager pm = pmf.getPersistenceManager ();
        try
        {
            Class emp = Class.forName (PKG + "Emp", true, loader);
            // Passing true includes subclasses, so the Manager row is counted: count 2 is Ann plus
            // Bob.
            Iterator itr = pm.getExtent (emp, true).iterator ();
            Object bob = null;
            int count = 0;
            for (; itr.hasNext (); count++)
            {
                Object e = itr.next ();
                if ("Bob".equals (TestDB.get (e, "name")))
                    bob = e;
            }
            assertEquals (2, count);
            // Bob comes back as Manager because of his CLS value, and his level 3 comes from
            // MANAGER.LVL.
            assertEquals (PKG + "Manager", bob.getClass ().getName ());
            assertEquals (new Integer (3), TestDB.get (bob, "level"));
            // Bob's DEPT_ID 1 resolves to R&D, whose emps holds both Ann and Bob.
            Object dept = TestDB.get (bob, "dept");
            assertEquals ("R&D", TestDB.get (dept, "name"));
            assertEquals (2, ((Collection) TestDB.get (dept, "emps")).size ());
            // The EMP_PROJ row (2, 7) links Bob to Atlas.
            Collection projects = (Collection) TestDB.get (bob, "projects");
            assertEquals ("Atlas", TestDB.get (projects.iterator ().next (),
                "title"));
        }
        finally
        {
            pm.close ();
            pmf.close ();
            Thread.currentThread ().setContextClassLoader (old);
        }
    }

    @Test
    public void testLoginToProperties ()
        throws Exception
    {
        File home = TestModel.tempDir ("toplink");
        // The URL is written straight into the login; the returned XML file is not needed here.
        project (home, "jdbc:hsqldb:mem:tl");
        File out = new File (home, "kodo.properties");
        // A leading-dash javax.jdo option is passed through as a property value; -out names the
        // target file, and the last argument is the login's db.xml.
        TopLinkProperties.main (new String[]{ "-javax.jdo.option.Optimistic",
            "false", "-out", out.getPath (), new File (home,
            "tl/Database/db.xml").getPath () });
        Properties props = new Properties ();
        FileInputStream in = new FileInputStream (out);
        props.load (in);
        in.close ();
        assertEquals ("jdbc:hsqldb:mem:tl", props.getProperty
            ("javax.jdo.option.ConnectionURL"));
        assertEquals ("org.hsqldb.jdbc.JDBCDriver", props.getProperty
            ("javax.jdo.option.ConnectionDriverName"));
        assertEquals ("SA", props.getProperty
            ("javax.jdo.option.ConnectionUserName"));
        assertEquals ("false", props.getProperty
            ("javax.jdo.option.Optimistic"));
        // Only the presence of a license key is checked, not its value.
        assertNotNull (props.getProperty ("kodo.LicenseKey"));
    }
}
