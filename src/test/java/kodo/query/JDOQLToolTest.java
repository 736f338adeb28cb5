/*
 * Runs JDOQLTool and FilterParser through their main methods and checks what they print. run loads
 * the nested Tools class again in a new URLClassLoader that holds the model loader's URLs and the
 * class path. It sets that loader as the context loader, calls a Tools method by name, then
 * restores System.out and the old context loader. Tools.tool stores a small data set in a
 * flat-file store, writes the configuration as properties and runs a list and two queries.
 * Tools.parse prints the parse tree of one filter.
 */
package kodo.query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * JDOQLTool lists and queries a flat-file store; FilterParser prints
 * a parse. Both tools load the model by name, so they run in a loader that
 * holds the enhanced model and the class path.
 */
public class JDOQLToolTest
{
    @Test
    public void testListAndQuery ()
        throws Exception
    {
        // Stored data: Pat is a plain Person aged 50, Ann an Employee aged 35 earning 1000, and
        // Bob an Employee aged 28 earning 2000.
        String out = (String) run ("tool", TestModel.tempDir ("jdoql").
            getPath ());
        assertTrue (out, out.indexOf ("class kodo.model.Company") != -1);
        assertTrue (out, out.indexOf ("class kodo.model.Employee") != -1);

        // persons over 30 with subclasses, by name: Ann, then Pat
        String[] parts = out.split ("results");
        assertTrue (out, parts[0].endsWith ("2 "));
        assertTrue (out, parts[1].indexOf ("Ann") != -1
            && parts[1].indexOf ("Ann") < parts[1].indexOf ("Pat"));
        // Bob is 28, below the limit of 30 in the first query.
        assertEquals (-1, parts[1].indexOf ("Bob"));
        // Ann is an Employee, so her row in the Person query shows the salary field.
        assertTrue (out, parts[1].indexOf ("salary") != -1);

        // the employee extent with subclasses holds no plain person;
        // by salary down
        assertTrue (out, parts[1].endsWith ("2 "));
        // Bob's 2000 sorts before Ann's 1000; Pat, though 50, is not an Employee and is left out.
        assertTrue (out, parts[2].indexOf ("Bob") != -1
            && parts[2].indexOf ("Bob") < parts[2].indexOf ("Ann"));
        assertEquals (-1, parts[2].indexOf ("Pat"));
    }

    @Test
    public void testFilterParserNodeNames ()
        throws Exception
    {
        // The filter holds a cast, a parameter and a variable compared with a boolean literal, and
        // the printed tree names each node's type.
        String out = (String) run ("parse", "((Employee) this).salary > "
            + "paramMin && varX == true");
        assertTrue (out, out.indexOf ("<node type=\"CAST\">") != -1);
        assertTrue (out, out.indexOf ("<node type=\"PARAMETER\">") != -1);
        assertTrue (out, out.indexOf ("<node type=\"VARIABLE\">") != -1);
        // indexOf equal to lastIndexOf means "BOOLEAN" appears at most once in the output.
        assertEquals (out, out.indexOf ("\"BOOLEAN\""),
            out.lastIndexOf ("\"BOOLEAN\""));
    }

    /**
     * Call a method of {@link Tools} in a loader of the model and the class
     * path, with that loader as the context loader.
     */
    private static Object run (String method, String arg)
        throws Exception
    {
        // The model loader's URLs come first, then each class path entry, under the platform
        // loader, so Tools and everything it uses load from this loader and not from the test's
        // own.
        List urls = new ArrayList (Arrays.asList (((URLClassLoader) TestModel.
            loader ()).getURLs ()));
        StringTokenizer cp = new StringTokenizer (System.getProperty
            ("java.class.path"), File.pathSeparator);
        while (cp.hasMoreTokens ())
            urls.add (new File (cp.nextToken ()).toURI ().toURL ());
        ClassLoader loader = new URLClassLoader ((URL[]) urls.toArray
            (new URL[0]), ClassLoader.getPlatformClassLoader ());

        Thread thread = Thread.currentThread ();
        ClassLoader ctx = thread.getContextClassLoader ();
        // Tools methods replace System.out, so the original stream is saved here and restored in
        // finally.
        PrintStream sysout = System.out;
        thread.setContextClassLoader (loader);
        try
        {
            // Tools is loaded by name through the new loader, which yields a class distinct from
            // the one compiled here, so only reflection can call it; the caller casts the result
            // to String.
            return loader.loadClass (Tools.class.getName ()).getMethod
                (method, new Class[]{ String.class }).invoke (null,
                new Object[]{ arg });
        }
        finally
        {
            System.setOut (sysout);
            thread.setContextClassLoader (ctx);
        }
    }

    /**
     * Runs in the model loader.
     */
    public static class Tools
    {
        /**
         * Store a company, two employees and a person, then run the tool's
         * list and two queries; the printed output.
         */
        public static String tool (String dir)
            throws Exception
        {
            FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
            TestLicense.grant (conf);
            conf.setConnectionURL (dir);
            // The factory class name becomes part of the configuration, which is written to the
            // properties file below.
            conf.setPersistenceManagerFactoryClass
                (FlatFilePersistenceManagerFactory.class.getName ());
            PersistenceManagerFactory pmf = FlatFilePersistenceManagerFactory.
                getPersistenceManagerFactory (conf);
            try
            {
                PersistenceManager pm = pmf.getPersistenceManager ();
                pm.currentTransaction ().begin ();
                // Class.forName resolves through the loader that loaded Tools, the one built in
                // run.
                Class emp = Class.forName ("kodo.model.Employee");
                Object acme = Class.forName ("kodo.model.Company").
                    getConstructor (new Class[]{ String.class }).newInstance
                    (new Object[]{ "Acme" });
                pm.makePersistent (Class.forName ("kodo.model.Person").
                    getConstructor (new Class[]{ String.class, int.class }).
                    newInstance (new Object[]{ "Pat", new Integer (50) }));
                String[] names = new String[]{ "Ann", "Bob" };
                for (int i = 0; i < names.length; i++)
                {
                    Object e = emp.getConstructor (new Class[]{ String.class,
                        int.class, double.class }).newInstance (new Object[]{
                        names[i], new Integer (35 - i * 7),
                        new Double (1000 + i * 1000) });
                    // setEmployer is looked up with acme's runtime class as the parameter type.
                    emp.getMethod ("setEmployer", new Class[]{ acme.
                        getClass () }).invoke (e, new Object[]{ acme });
                    pm.makePersistent (e);
                }
                pm.currentTransaction ().commit ();
                pm.close ();

                // The properties file goes into the store directory, so each tool run starts from
                // the same settings that wrote the data.
                File props = new File (dir, "tool.properties");
                OutputStream fout = new FileOutputStream (props);
                conf.toProperties ().store (fout, null);
                fout.close ();

                String p = props.getPath ();
                ByteArrayOutputStream out = new ByteArrayOutputStream ();
                // An autoflushing PrintStream captures everything the three main calls print; run
                // puts the real System.out back.
                System.setOut (new PrintStream (out, true));
                JDOQLTool.main (new String[]{ "-properties", p, "list" });
                // After "query" come the candidate class, the filter, "true" for including
                // subclasses, and the ordering.
                JDOQLTool.main (new String[]{ "-properties", p, "query",
                    "kodo.model.Person", "age > 30", "true",
                    "name ascending" });
                JDOQLTool.main (new String[]{ "-properties", p, "query",
                    "kodo.model.Employee", "age > 20", "true",
                    "salary descending" });
                return out.toString ();
            }
            finally
            {
                // The factory is closed even when a tool call throws.
                pmf.close ();
            }
        }

        /**
         * The parse of a filter on Person, as FilterParser prints it.
         */
        public static String parse (String filter)
            throws Exception
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            System.setOut (new PrintStream (out, true));
            // The first argument is the candidate class the filter is parsed against.
            FilterParser.main (new String[]{ "kodo.model.Person", filter });
            return out.toString ();
        }
    }
}
