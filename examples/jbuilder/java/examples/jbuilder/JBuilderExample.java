package examples.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.Action;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Plays the host for the JBuilder OpenTools: loads them from their
 * manifest entries, opens the example project (two classes and a .jdo
 * file), compiles and builds it and runs the context actions on its nodes.
 */
public class JBuilderExample
{
    private static File _boot;

    /**
     * Calls <code>initOpenTool</code> of every class the OpenTools manifest
     * entries on the class path name.
     */
    public static void loadOpenTools ()
        throws Exception
    {
        // Each jar or directory on the class path may carry its own manifest, so every one is
        // read.
        Enumeration urls = JBuilderExample.class.getClassLoader ().getResources
            ("META-INF/opentools.mf");
        while (urls.hasMoreElements ())
        {
            InputStream in = ((URL) urls.nextElement ()).openStream ();
            // Only the main attributes count; per-entry sections of the manifest are ignored.
            Attributes atts = new Manifest (in).getMainAttributes ();
            in.close ();
            for (Iterator i = atts.keySet ().iterator (); i.hasNext ();)
            {
                String key = i.next ().toString ();
                // Keys that don't start with OpenTools- are skipped; a matching value lists class
                // names separated by whitespace.
                if (!key.startsWith ("OpenTools-"))
                    continue;
                StringTokenizer tok = new StringTokenizer (atts.getValue (key));
                // Each listed class needs a public static initOpenTool(byte, byte), which is
                // called with 4 and 0.
                while (tok.hasMoreTokens ())
                    Class.forName (tok.nextToken ()).getMethod ("initOpenTool",
                        new Class[]{ byte.class, byte.class }).invoke (null,
                        new Object[]{ new Byte ((byte) 4), new Byte ((byte) 0) });
            }
        }
    }

    /**
     * Copies the example project into <code>dir</code> and opens it as the
     * active project of a new browser (sources in src, classes in classes).
     */
    public static JBProject openProject (File data, File dir)
        throws IOException
    {
        // Files.copy refuses existing targets, so dir should be new or empty.
        copy (data, dir);
        JBProject project = new JBProject (new Url (dir), "src", "classes");
        new Browser ().setActiveProject (project);
        return project;
    }

    private static void copy (File from, File to)
        throws IOException
    {
        // mkdirs also makes any missing parents of the target.
        to.mkdirs ();
        File[] files = from.listFiles ();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory ())
                copy (files[i], new File (to, files[i].getName ()));
            else
                Files.copy (files[i].toPath (), new File (to, files[i]
                    .getName ()).toPath ());
        }
    }

    /**
     * The host's Java build: compiles the project's sources into its output
     * path as Java 5 class files (the enhancer writes no stack maps), with
     * ecj over the JDK's java.* classes.
     */
    public static void compile (JBProject project)
        throws IOException
    {
        // The first entry of the full class path is taken as the output directory.
        File out = project.getPaths ().getFullClassPath ()[0].getFileObject ();
        // 1.4 source rules with version 49 class files; warnings are suppressed.
        List args = new ArrayList (Arrays.asList (new String[]{ "-1.5",
            "-source", "1.4", "-target", "1.5", "-nowarn", "-bootclasspath",
            bootClassPath ().getPath (), "-d", out.getPath () }));
        // Every .java file below the default source path, at any depth, is passed to the compiler.
        sources (project.getPaths ().getDefaultSourcePath ().getFileObject (),
            args);
        // Output and errors share one buffer, which becomes the exception message on failure.
        StringWriter err = new StringWriter ();
        if (!BatchCompiler.compile ((String[]) args.toArray (new String[0]),
            new PrintWriter (err), new PrintWriter (err), null))
            throw new IOException (err.toString ());
    }

    private static File bootClassPath ()
        throws IOException
    {
        // Built once per VM; later calls return the same directory.
        if (_boot != null)
            return _boot;
        File boot = Files.createTempDirectory ("boot").toFile ();
        // The jrt file system shows the running JDK; only java.* of java.base is copied, e.g.
        // java/lang/String.class lands at boot/java/lang/String.class.
        Path root = FileSystems.getFileSystem (URI.create ("jrt:/"))
            .getPath ("/modules/java.base");
        Stream s = Files.walk (root.resolve ("java"));
        for (Iterator i = s.iterator (); i.hasNext ();)
        {
            Path p = (Path) i.next ();
            Path to = boot.toPath ().resolve (root.relativize (p).toString ());
            if (Files.isDirectory (p))
                Files.createDirectories (to);
            else
                Files.copy (p, to);
        }
        // The walk keeps directories open until the stream is closed.
        s.close ();
        return _boot = boot;
    }

    private static void sources (File dir, List args)
    {
        File[] files = dir.listFiles ();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory ())
                sources (files[i], args);
            else if (files[i].getName ().endsWith (".java"))
                args.add (files[i].getPath ());
        }
    }

    /**
     * The node of a file of the project, by its path in the project.
     */
    public static Node node (Project project, String path)
    {
        // path is relative to the project directory, e.g. src/examples/jbuilder/model/Owner.java.
        return project.getNode (project.getProjectPath ().getRelativeUrl
            (path));
    }

    /**
     * Picks the named entry of the project view's context menu for the
     * nodes and runs it; false if the menu has no such entry.
     */
    public static boolean run (String name, Node[] nodes)
    {
        // The menu is built for the active browser, which openProject set.
        Action[] actions = ProjectView.getContextActions
            (Browser.getActiveBrowser (), nodes);
        for (int i = 0; i < actions.length; i++)
        {
            // Entries match by display name, and the first match wins.
            if (name.equals (actions[i].getValue (Action.NAME)))
            {
                actions[i].actionPerformed (new ActionEvent (Browser
                    .getActiveBrowser (), ActionEvent.ACTION_PERFORMED, name));
                return true;
            }
        }
        return false;
    }

    /**
     * Usage: JBuilderExample [data dir]. Without a licence the build
     * reports the refusal and the actions open the settings instead.
     */
    public static void main (String[] args)
        throws Exception
    {
        File data = new File ((args.length > 0) ? args[0]
            : "examples/jbuilder/data/project");
        // Each run works in a fresh temp directory, so the data project is never changed.
        File dir = Files.createTempDirectory ("jbuilder").toFile ();
        loadOpenTools ();
        JBProject project = openProject (data, dir);
        // The .jdo build comes after compile and works on the class files it wrote.
        compile (project);
        Node jdo = node (project, "src/examples/jbuilder/model/package.jdo");
        System.out.println ("build problems: " + BuildProcess.build
            (project, new Node[]{ jdo }).getProblems ());
        // The result is ignored; the message view is printed whether or not the entry was found.
        run ("Create JDO metadata", new Node[]{ node (project,
            "src/examples/jbuilder/model/Owner.java") });
        System.out.println ("messages: " + Browser.getActiveBrowser ()
            .getMessageView ().getMessages ());
        // exit ends the VM even if the browser left non-daemon threads running.
        System.exit (0);
    }
}
