package kodo.enhance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kodo.conf.JDOConfigurationImpl;
import kodo.conf.TestLicense;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Test fixture: compiles a model package of the test resources (by
 * default <code>kodo/model</code>) to class-file version 49 with ecj,
 * enhances it with {@link JDOEnhancer} and loads it. In kodo.model, Company,
 * Person and Employee (a Person) are persistent with datastore identity,
 * Company detachable; Payroll is persistence-aware.
 */
public class TestModel
{
    /**
     * The model classes, persistent ones first.
     */
    public static final String[] CLASSES = new String[]{
        "kodo.model.Company", "kodo.model.Person", "kodo.model.Employee",
        "kodo.model.Payroll" };

    /**
     * Set once per JVM by bootClassPath, under its lock.
     */
    private static File _boot = null;
    /**
     * Package name to enhanced loader, read and written only under the lock of loader(String,
     * String[]).
     */
    private static final Map _loaders = new HashMap ();

    /**
     * A loader of the enhanced kodo.model and its <code>package.jdo</code>.
     */
    public static ClassLoader loader ()
        throws IOException
    {
        return loader ("kodo.model", CLASSES);
    }

    /**
     * A loader of the given enhanced model package and its
     * <code>package.jdo</code>, made once per JVM over a directory of its
     * own; its parent is the loader of this class.
     */
    public static synchronized ClassLoader loader (String pkg,
        String[] classes)
        throws IOException
    {
        ClassLoader loader = (ClassLoader) _loaders.get (pkg);
        if (loader == null)
        {
            // Each enhancement gets a configuration of its own, because enhance closes the one it
            // is given.
            JDOConfigurationImpl conf = new JDOConfigurationImpl ();
            TestLicense.grant (conf);
            loader = enhance (conf, pkg, classes);
            _loaders.put (pkg, loader);
        }
        return loader;
    }

    /**
     * A new loader of the given model package and its
     * <code>package.jdo</code>, enhanced under the licence of
     * <code>conf</code>, which is closed after.
     */
    public static ClassLoader enhance (JDOConfigurationImpl conf, String pkg,
        String[] classes)
        throws IOException
    {
        File src = tempDir ("model-src");
        File out = tempDir ("model");
        compile (src, pkg, classes);
        try
        {
            // The enhancer reads the unenhanced classes through a loader over src and writes to
            // out.
            JDOEnhancer.run (conf, classes, null, out, loader (src), null,
                true);
        }
        finally
        {
            conf.close ();
        }
        // The metadata is copied beside the enhanced classes, so the returned loader finds it too.
        copy (pkg, "package.jdo", new File (out, path (pkg)));
        return loader (out);
    }

    /**
     * The enhanced model class of the given short name.
     */
    public static Class type (String name)
        throws Exception
    {
        return Class.forName ("kodo.model." + name, true, loader ());
    }

    /**
     * Compile kodo.model, unenhanced, into <code>dir</code>, with its
     * <code>package.jdo</code>.
     */
    public static void compile (File dir)
        throws IOException
    {
        compile (dir, "kodo.model", CLASSES);
    }

    /**
     * Compile the given classes of a model package, unenhanced, into
     * <code>dir</code>, with its <code>package.jdo</code>.
     */
    public static void compile (File dir, String pkg, String[] classes)
        throws IOException
    {
        File src = tempDir ("model-java");
        List args = new ArrayList ();
        // -source 1.4 keeps the model to the pre-generics language; -target 1.5 gives class-file
        // version 49. The boot class path is the copied java.* tree.
        String[] opts = new String[]{ "-1.5", "-source", "1.4", "-target",
            "1.5", "-nowarn", "-encoding", "UTF-8", "-bootclasspath",
            bootClassPath ().getPath (), "-d", dir.getPath () };
        for (int i = 0; i < opts.length; i++)
            args.add (opts[i]);
        for (int i = 0; i < classes.length; i++)
        {
            // For example, "kodo.model.Payroll" gives "Payroll.java".
            String name = classes[i].substring (classes[i].lastIndexOf ('.')
                + 1) + ".java";
            copy (pkg, name, src);
            args.add (new File (src, name).getPath ());
        }

        StringWriter err = new StringWriter ();
        // Diagnostics and normal output share one writer, so the exception carries everything ecj
        // printed.
        if (!BatchCompiler.compile ((String[]) args.toArray (new String[0]),
            new PrintWriter (err), new PrintWriter (err), null))
            throw new IOException ("Model compile failed: " + err);
        copy (pkg, "package.jdo", new File (dir, path (pkg)));
    }

    /**
     * A loader of the classes under <code>dir</code> before the test
     * classes.
     */
    public static ClassLoader loader (File dir)
        throws IOException
    {
        // The parent gives the enhanced classes the JDO and kodo classes they refer to.
        return new URLClassLoader (new URL[]{ dir.toURI ().toURL () },
            TestModel.class.getClassLoader ());
    }

    /**
     * A new temporary directory, deleted on exit.
     */
    public static File tempDir (String prefix)
        throws IOException
    {
        final Path dir = Files.createTempDirectory (prefix);
        // One shutdown hook per directory, so each directory is removed on exit even if the test
        // failed.
        Runtime.getRuntime ().addShutdownHook (new Thread ()
        {
            public void run ()
            {
                try (Stream s = Files.walk (dir))
                {
                    // Sorted paths put a parent before its children, so deleting in reverse order
                    // empties each directory before deleting it: dir/x/y, then dir/x, then dir.
                    Object[] paths = s.sorted ().toArray ();
                    for (int i = paths.length - 1; i >= 0; i--)
                        ((Path) paths[i]).toFile ().delete ();
                }
                catch (IOException ioe)
                {
                }
            }
        });
        return dir.toFile ();
    }

    /**
     * The resource path of a package.
     */
    private static String path (String pkg)
    {
        return pkg.replace ('.', '/');
    }

    /**
     * Copy a resource of a model package into a directory.
     */
    private static void copy (String pkg, String name, File dir)
        throws IOException
    {
        // Files.copy creates no parent directories.
        dir.mkdirs ();
        // The leading slash makes the path absolute, not relative to kodo.enhance: kodo.model and
        // package.jdo give /kodo/model/package.jdo.
        InputStream in = TestModel.class.getResourceAsStream
            ("/" + path (pkg) + "/" + name);
        if (in == null)
            throw new IOException ("No model resource " + name);
        try
        {
            // Copying the same name into the same directory again overwrites it instead of
            // failing.
            Files.copy (in, new File (dir, name).toPath (),
                StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            in.close ();
        }
    }

    /**
     * The java.* classes of the running JDK, copied out of jrt:/ once, as
     * ecj's boot class path (there is no rt.jar since Java 9).
     */
    private static synchronized File bootClassPath ()
        throws IOException
    {
        if (_boot != null)
            return _boot;
        File boot = tempDir ("boot");
        // Only the java/ tree of java.base is copied, so ecj sees the java.* classes and nothing
        // else.
        Path root = FileSystems.getFileSystem (URI.create ("jrt:/")).
            getPath ("/modules/java.base");
        try (Stream s = Files.walk (root.resolve ("java")))
        {
            for (Iterator itr = s.iterator (); itr.hasNext ();)
            {
                Path p = (Path) itr.next ();
                // A path of the jrt file system cannot be resolved against a default-file-system
                // path, so it is resolved by its string: /modules/java.base/java/lang/Object.class
                // lands at boot/java/lang/Object.class.
                Path to = boot.toPath ().resolve (root.relativize (p).
                    toString ());
                // Files.walk gives a directory before its entries, so the target directory exists
                // before each file is copied.
                if (Files.isDirectory (p))
                    Files.createDirectories (to);
                else
                    Files.copy (p, to);
            }
        }
        // The field is set only after a full copy; a copy that throws leaves it null, and the next
        // call tries again.
        _boot = boot;
        return _boot;
    }
}
