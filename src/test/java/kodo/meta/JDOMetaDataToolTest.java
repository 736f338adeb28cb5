/*
 * Runs JDOMetaDataTool over the nested Company, Person and Employee classes three ways. It writes
 * default metadata to a writer, merges into an existing package.jdo that is then parsed back, and
 * runs through an Ant build file using a task subclass that carries the test licence. setUp grants
 * the licence to a configuration and makes a temporary directory. tearDown closes the
 * configuration, deletes the files in that directory and then the directory itself.
 */
package kodo.meta;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Set;

import kodo.ant.JDOMetaDataToolTask;
import kodo.conf.JDOConfigurationImpl;
import kodo.conf.TestLicense;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belridex.conf.Configuration;

/**
 * JDOMetaDataTool writes .jdo metadata for classes, to a writer or merged into a
 * file, and its Ant task does the same from a build file.
 */
public class JDOMetaDataToolTest
{
    public static class Company
    {
        String name;
        Set employees;
    }

    /**
     * Person mixes field kinds the tool must skip (static, final, transient and interface-typed)
     * with ones it must write, including the Company relation.
     */
    public static class Person
    {
        static int count;
        final int version = 1;
        transient int cache;
        Runnable task;
        String name;
        int age;
        Company employer;
    }

    public static class Employee
        extends Person
    {
        double salary;
    }

    /**
     * The tool's Ant task behind the test licence.
     */
    public static class LicensedTask
        extends JDOMetaDataToolTask
    {
        /**
         * Gives the task a configuration that carries the test licence; the build file names this
         * class in its taskdef.
         */
        protected Configuration newConfiguration ()
        {
            JDOConfigurationImpl conf = new JDOConfigurationImpl ();
            TestLicense.grant (conf);
            return conf;
        }
    }

    private JDOConfigurationImpl _conf;
    private File _dir;

    @Before
    public void setUp ()
        throws IOException
    {
        _conf = new JDOConfigurationImpl ();
        TestLicense.grant (_conf);
        _dir = Files.createTempDirectory ("jdotool").toFile ();
    }

    @After
    public void tearDown ()
    {
        _conf.close ();
        File[] files = _dir.listFiles ();
        // Only files directly in the directory are removed, which covers every file these tests
        // write there.
        for (int i = 0; i < files.length; i++)
            files[i].delete ();
        _dir.delete ();
    }

    @Test
    public void testWritesDefaultMetaData ()
        throws IOException
    {
        StringWriter out = new StringWriter ();
        assertTrue (JDOMetaDataTool.run (_conf, new String[]{
            Person.class.getName (), Employee.class.getName () }, true, out,
            getClass ().getClassLoader ()));
        String xml = out.toString ();

        // Class names are matched in their nested binary form with the closing quote, so a longer
        // name containing them would not match.
        assertTrue (xml, xml.contains ("JDOMetaDataToolTest$Person\""));
        assertTrue (xml, xml.contains ("JDOMetaDataToolTest$Employee\""));
        assertTrue (xml, xml.contains ("persistence-capable-superclass"));
        // the relation is written; static, final, transient and interface fields are not
        assertTrue (xml, xml.contains ("\"employer\""));
        assertFalse (xml, xml.contains ("\"count\""));
        assertFalse (xml, xml.contains ("\"version\""));
        assertFalse (xml, xml.contains ("\"cache\""));
        assertFalse (xml, xml.contains ("\"task\""));
        // With no class names the tool returns false, here with a writer and a null loader.
        assertFalse (JDOMetaDataTool.run (_conf, new String[0], false, out,
            null));
    }

    @Test
    public void testMergesIntoExistingFile ()
        throws IOException
    {
        // The existing file declares Company with an employees collection of Person, which a run
        // for Person alone must keep.
        File file = new File (_dir, "package.jdo");
        FileWriter w = new FileWriter (file);
        w.write ("<?xml version=\"1.0\"?>\n<!DOCTYPE jdo PUBLIC \""
            + JDOEntityResolver.PUBLIC_ID + "\" \"" + JDOEntityResolver.SYSTEM_ID
            + "\">\n<jdo><package name=\"kodo.meta\">"
            + "<class name=\"JDOMetaDataToolTest$Company\">"
            + "<field name=\"employees\"><collection element-type="
            + "\"JDOMetaDataToolTest$Person\"/></field>"
            + "</class></package></jdo>\n");
        w.close ();

        ClassLoader loader = getClass ().getClassLoader ();
        assertTrue (JDOMetaDataTool.run (_conf, new String[]{
            Person.class.getName () }, false, file, loader));

        // the file now describes the kept class and the new one
        JDOMetaDataRepositoryImpl repos = new JDOMetaDataRepositoryImpl (_conf);
        repos.getParser ().setClassLoader (loader);
        // A new repository parses the merged file, so the checks see what was written rather than
        // what the tool held.
        repos.getParser ().parse (file);
        ClassMetaData company = repos.getMetaData (Company.class, loader, true);
        ClassMetaData person = repos.getMetaData (Person.class, loader, true);
        // Company's element type shows the existing class was kept, and Person's fields show the
        // new class was added.
        assertEquals (Person.class, company.getField ("employees").
            getElementType ());
        assertEquals (JDOTypes.TYPE_FCO, person.getField ("employer").
            getDeclaredTypeCode ());
        assertEquals (JDOTypes.TYPE_INT, person.getField ("age").
            getTypeCode ());
        // The transient cache field gets no metadata in the merged file.
        assertNull (person.getField ("cache"));
    }

    @Test
    public void testAntTask ()
        throws IOException
    {
        // The directory that holds the compiled test classes, so the fileset can name the Company
        // class file relative to it.
        File classes = new File (Company.class.getProtectionDomain ().
            getCodeSource ().getLocation ().getPath ());
        File out = new File (_dir, "out.jdo");
        File build = new File (_dir, "build.xml");
        FileWriter w = new FileWriter (build);
        // The task writes to out.jdo with verbose output and is given one class file through a
        // fileset.
        w.write ("<project default=\"meta\"><target name=\"meta\">"
            + "<taskdef name=\"jdometa\" classname=\""
            + LicensedTask.class.getName () + "\"/>"
            + "<jdometa verbose=\"true\" file=\"" + out.getAbsolutePath ()
            + "\">"
            + "<fileset dir=\"" + classes.getAbsolutePath () + "\" includes="
            + "\"kodo/meta/JDOMetaDataToolTest$Company.class\"/>"
            + "</jdometa></target></project>");
        w.close ();

        Project project = new Project ();
        project.init ();
        ProjectHelper.configureProject (project, build);
        // The target runs in this thread, and its output file is read back as UTF-8 afterwards.
        project.executeTarget ("meta");

        String xml = new String (Files.readAllBytes (out.toPath ()), "UTF-8");
        assertTrue (xml, xml.contains ("JDOMetaDataToolTest$Company\""));
        assertTrue (xml, xml.contains ("\"employees\""));
    }
}
