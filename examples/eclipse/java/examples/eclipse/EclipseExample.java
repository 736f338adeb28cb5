/*
 * Drives a plug-in described by plugin.xml through a single in-process workbench. The constructor
 * parses the descriptor, opens the main shell, registers the workspace and this object with the
 * platform entry points, and then instantiates the plug-in class reflectively. Every later
 * operation looks up an element of the parsed descriptor by tag and attribute and instantiates its
 * class reflectively, whether it is a view, an action, a builder, the preference page or an
 * editor. Views and editors each get a new composite stacked in the shell. Only build-command
 * names are dispatched: the Java builder name goes to an in-process batch compile, and names under
 * the plug-in id prefix go to the plug-in's builders. The constructor must run first, because it
 * installs the shared workspace and workbench.
 */
package examples.eclipse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part for the Eclipse plug-in: reads <code>plugin.xml</code>,
 * creates the plug-in, and is the workbench (one window, one page) over a
 * workspace directory. It runs the plug-in's actions, builders, preference
 * page and editors as the workbench would.
 */
public class EclipseExample
    implements IWorkbench, IWorkbenchWindow, IWorkbenchPage
{
    /**
     * Build-command name that `build` handles by compiling in-process rather than through a
     * plug-in builder.
     */
    private static final String JAVA_BUILDER = "org.eclipse.jdt.core.javabuilder";
    /**
     * Directory of extracted java.base classes, shared by every instance and filled once by
     * `boot`.
     */
    private static File _boot;

    /**
     * Root element of plugin.xml; `find`, `build`, `showPreferences` and `openEditor` all search
     * below it.
     */
    private final Element _plugin;
    private final Shell _shell;
    private final Workspace _workspace;
    /**
     * Views keyed by id, so `showView` creates each view only once and reuses it afterwards.
     */
    private final Map _views = new HashMap ();
    /**
     * Last part handed to `activate`; it stays null until a view or editor is shown.
     */
    private IWorkbenchPart _active;

    public EclipseExample (File dir)
        throws Exception
    {
        // plugin.xml is read from the class path root; if the resource is absent the stream is
        // null and `parse` fails, so construction fails.
        _plugin = DocumentBuilderFactory.newInstance ().newDocumentBuilder ().
            parse (EclipseExample.class.getResourceAsStream ("/plugin.xml")).
            getDocumentElement ();
        // A vertical fill layout stacks the composite that `part` adds for each view or editor.
        _shell = new Shell (Display.getDefault ());
        _shell.setLayout (new FillLayout (SWT.VERTICAL));
        _shell.setSize (800, 600);
        _shell.open ();
        _workspace = new Workspace (dir);
        // The workspace, the Java model and the workbench are registered before the plug-in object
        // is created below.
        ResourcesPlugin.setWorkspace (_workspace);
        JavaCore.setJavaModel (_workspace);
        PlatformUI.setWorkbench (this);
        // Captured as final so the anonymous descriptor can return it as the plug-in's unique
        // identifier.
        final String id = _plugin.getAttribute ("id");
        // The plug-in class needs a public constructor that takes an `IPluginDescriptor`; the
        // created instance is not kept.
        Class.forName (_plugin.getAttribute ("class")).getConstructor
            (new Class[]{ IPluginDescriptor.class }).newInstance
            (new Object[]{ new IPluginDescriptor ()
            {
                public String getUniqueIdentifier ()
                {
                    return id;
                }
            } });
    }

    /**
     * The element of the tag whose attribute has the value, or null.
     */
    private Element find (String tag, String attr, String value)
    {
        // Matches are searched in document order and the first one wins; `value` must not be null,
        // and DOM's `getAttribute` yields an empty string for an absent attribute.
        NodeList nodes = _plugin.getElementsByTagName (tag);
        for (int i = 0; i < nodes.getLength (); i++)
            if (value.equals (((Element) nodes.item (i)).getAttribute (attr)))
                return (Element) nodes.item (i);
        return null;
    }

    private static Object create (Element e)
        throws Exception
    {
        // Needs a public no-argument constructor; a null element, such as a failed `find`, throws
        // `NullPointerException` here.
        return Class.forName (e.getAttribute ("class")).newInstance ();
    }

    public IWorkbenchWindow getActiveWorkbenchWindow ()
    {
        // One object is the workbench, its only window and that window's only page.
        return this;
    }

    public IWorkbenchPage getActivePage ()
    {
        return this;
    }

    public Shell getShell ()
    {
        return _shell;
    }

    public IViewPart findView (String id)
    {
        return (IViewPart) _views.get (id);
    }

    public IViewPart showView (String id)
        throws PartInitException
    {
        // A cached view is only re-activated; it is not created a second time.
        IViewPart view = findView (id);
        if (view == null)
        {
            // For an unknown id `e` is null, so `create` throws and the failure is reported as a
            // `PartInitException` carrying the id.
            Element e = find ("view", "id", id);
            try
            {
                view = (IViewPart) create (e);
            }
            catch (Exception ex)
            {
                throw new PartInitException (id + ": " + ex);
            }
            // Each new view draws into its own fresh composite in the main shell.
            view.createPartControl (part ());
            _views.put (id, view);
        }
        // Activation also runs for a cached view, so the view becomes the active part again.
        activate (view);
        return view;
    }

    private Composite part ()
    {
        // Every call adds another child to the shell, and nothing removes it before the shell is
        // disposed.
        Composite c = new Composite (_shell, SWT.NONE);
        c.setLayout (new FillLayout ());
        return c;
    }

    public void activate (IWorkbenchPart part)
    {
        // A null part leaves the active part unchanged, but the shell is laid out again in either
        // case so that newly added composites get sized.
        if (part != null)
            _active = part;
        _shell.layout ();
    }

    public IWorkbenchPart getActivePart ()
    {
        return _active;
    }

    public void bringToTop (IWorkbenchPart part)
    {
    }

    public Workspace getWorkspace ()
    {
        return _workspace;
    }

    /**
     * The file at a workspace path, such as <code>/shop/src/x.jdo</code>.
     */
    public IFile getFile (String path)
    {
        // `findMember` skips the leading slash and returns null for a missing path; a path that
        // names a folder fails the cast to `IFile`.
        return (IFile) _workspace.getRoot ().findMember (new Path (path));
    }

    /**
     * Run the action of the id of the action set on a selected element.
     */
    public void run (String actionId, Object selected)
        throws Exception
    {
        // A new delegate is created on each call, and its lifecycle runs in order: init, selection
        // change, run, dispose. The action argument passed is null, and the selection holds just
        // the one element.
        IWorkbenchWindowActionDelegate action =
            (IWorkbenchWindowActionDelegate) create (find ("action", "id",
            actionId));
        action.init (this);
        action.selectionChanged (null, new StructuredSelection (selected));
        action.run (null);
        action.dispose ();
    }

    /**
     * A full build: each build command of the project runs its builder, the
     * Java builder compiling the source folders into the output folder.
     */
    public void build (IProject project)
        throws Exception
    {
        // `getDescription` re-reads the project's `.project`, so the build spec reflects the file
        // as it is now.
        ICommand[] cmds = project.getDescription ().getBuildSpec ();
        // A builder named, for example, `a.b.x` under a plug-in with id `a.b` maps to the
        // extension whose id is `x`.
        String prefix = _plugin.getAttribute ("id") + ".";
        for (int i = 0; i < cmds.length; i++)
        {
            String name = cmds[i].getBuilderName ();
            // Build-command names that are neither the Java builder nor under the plug-in prefix
            // are skipped.
            if (JAVA_BUILDER.equals (name))
                compile (project);
            else if (name.startsWith (prefix))
            {
                Element ext = find ("extension", "id",
                    name.substring (prefix.length ()));
                IncrementalProjectBuilder b = (IncrementalProjectBuilder)
                    create ((Element) ext.getElementsByTagName ("run").item (0));
                // Always a full build, with a null argument map and no progress monitor.
                b.build (project, IncrementalProjectBuilder.FULL_BUILD, null);
            }
        }
    }

    /**
     * Compile the project's sources with the JDT compiler to class files
     * of Java 5, which the enhancer reads.
     */
    private void compile (IProject project)
        throws IOException
    {
        // Only Java projects, meaning directories with `.classpath`, whose folder name equals the
        // project's name are compiled; for any other project this does nothing.
        IJavaProject[] jps = _workspace.getJavaProjects ();
        for (int i = 0; i < jps.length; i++)
        {
            if (!jps[i].getUnderlyingResource ().getName ().equals
                (project.getName ()))
                continue;
            // The compiler options are Java 5 source and target, warnings off, UTF-8 sources, the
            // extracted java.base classes as the boot class path, and `-d` set to the output
            // folder, which `location` creates.
            List args = new ArrayList (java.util.Arrays.asList (new String[]{
                "-1.5", "-nowarn", "-encoding", "UTF-8", "-bootclasspath",
                boot ().getPath (), "-d", location (jps[i].
                getOutputLocation ().toString ()) }));
            // Only source entries are passed, each as a directory to compile; library and project
            // entries are not put on the class path.
            IClasspathEntry[] cp = jps[i].getResolvedClasspath (true);
            for (int j = 0; j < cp.length; j++)
                if (cp[j].getEntryKind () == IClasspathEntry.CPE_SOURCE)
                    args.add (location (cp[j].getPath ().toString ()));
            StringWriter err = new StringWriter ();
            // Diagnostics and normal output share one buffer, and a failed compile surfaces that
            // whole text as the `IOException` message.
            if (!BatchCompiler.compile ((String[]) args.toArray
                (new String[0]), new PrintWriter (err), new PrintWriter (err),
                null))
                throw new IOException (err.toString ());
        }
    }

    private String location (String path)
    {
        // A workspace path is resolved under the root directory, for example `/shop/bin` becomes
        // `<root>/shop/bin`, and the directory is created so the compiler never meets a missing
        // folder.
        File f = new File (_workspace.getRoot ().getLocation ().toFile (),
            path);
        f.mkdirs ();
        return f.getPath ();
    }

    /**
     * The classes of java.base in a directory, for the compiler.
     */
    private static synchronized File boot ()
        throws IOException
    {
        // The method is synchronized, so concurrent first calls extract the classes only once;
        // later calls reuse the directory.
        if (_boot != null)
            return _boot;
        File boot = Files.createTempDirectory ("eclipse-boot").toFile ();
        // The `jrt:` file system of the running JDK exposes each module's classes; only the `java`
        // package tree under java.base is copied.
        java.nio.file.Path root = FileSystems.getFileSystem (URI.create
            ("jrt:/")).getPath ("/modules/java.base");
        try (Stream s = Files.walk (root.resolve ("java")))
        {
            for (Iterator i = s.iterator (); i.hasNext ();)
            {
                java.nio.file.Path p = (java.nio.file.Path) i.next ();
                // Paths are relativized against the module root, so
                // `/modules/java.base/java/lang/Object.class` lands at
                // `<boot>/java/lang/Object.class`.
                java.nio.file.Path to = boot.toPath ().resolve
                    (root.relativize (p).toString ());
                // `Files.walk` visits a directory before its contents, so each parent exists
                // before its files are copied into it.
                if (Files.isDirectory (p))
                    Files.createDirectories (to);
                else
                    Files.copy (p, to);
            }
        }
        // The cache is set only after a complete copy; if an exception occurs, `_boot` stays null
        // and the next call extracts into a new temporary directory.
        _boot = boot;
        return boot;
    }

    /**
     * The plug-in's preference page, shown in its own window.
     */
    public FieldEditorPreferencePage showPreferences ()
        throws Exception
    {
        // Only the first `page` element is used; if there is none, `item(0)` is null and `create`
        // throws.
        Element page = (Element) _plugin.getElementsByTagName ("page").item (0);
        FieldEditorPreferencePage p = (FieldEditorPreferencePage) create (page);
        ((IWorkbenchPreferencePage) p).init (this);
        // The page is shown in a child shell of the main window, sized to its contents by `pack`.
        Shell shell = new Shell (_shell);
        shell.setLayout (new FillLayout ());
        p.createControl (shell);
        shell.pack ();
        shell.open ();
        return p;
    }

    /**
     * Open the editor that plugin.xml names for the file's extension.
     */
    public AbstractTextEditor openEditor (IFile file)
        throws Exception
    {
        // Editors are tried in document order, and the first one whose list holds the file's
        // extension is opened.
        NodeList eds = _plugin.getElementsByTagName ("editor");
        for (int i = 0; i < eds.getLength (); i++)
        {
            Element e = (Element) eds.item (i);
            // Wrapping both sides in commas matches whole entries only: for `jdo,xml`, the search
            // string `,jdo,` is found, while `,do,` is not.
            if (("," + e.getAttribute ("extensions") + ",").indexOf
                ("," + file.getFileExtension () + ",") < 0)
                continue;
            AbstractTextEditor editor = (AbstractTextEditor) create (e);
            // The editor is initialised with a null site and the file as its input, before its
            // controls are created.
            editor.init (null, new FileEditorInput (file));
            editor.createPartControl (part ());
            activate (editor);
            return editor;
        }
        // Returns null when no editor lists the extension.
        return null;
    }

    /**
     * The text of every text pane of the window, in order.
     */
    public String getText ()
    {
        // The walk is depth-first in child order, and the texts are joined with no separator
        // between them.
        StringBuffer buf = new StringBuffer ();
        text (_shell, buf);
        return buf.toString ();
    }

    private static void text (Control c, StringBuffer buf)
    {
        // `StyledText` is tested first because it is itself a `Composite`; its children are
        // therefore not walked.
        if (c instanceof StyledText)
            buf.append (((StyledText) c).getText ());
        else if (c instanceof Composite)
        {
            Control[] kids = ((Composite) c).getChildren ();
            for (int i = 0; i < kids.length; i++)
                text (kids[i], buf);
        }
    }

    public void close ()
    {
        // Disposes the main shell and its children; the display is left as it is.
        _shell.dispose ();
    }

    /**
     * Copy a directory tree.
     */
    public static void copy (File from, File to)
        throws IOException
    {
        // Existing files in `to` are replaced; `listFiles` returns null when `from` is not a
        // readable directory, and the loop then throws.
        to.mkdirs ();
        File[] files = from.listFiles ();
        for (int i = 0; i < files.length; i++)
            if (files[i].isDirectory ())
                copy (files[i], new File (to, files[i].getName ()));
            else
                Files.copy (files[i].toPath (), new File (to,
                    files[i].getName ()).toPath (),
                    StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copy the example workspace (default examples/eclipse/data) to a new
     * directory, show the view, build the project (compile, then enhance),
     * open its metadata in the editor, take the builder off the project and
     * print what the window shows.
     */
    public static void main (String[] args)
        throws Exception
    {
        // A fresh temporary copy means the build and the builder removal rewrite only the copy,
        // never the source data.
        File dir = Files.createTempDirectory ("eclipse-ws").toFile ();
        copy (new File ((args.length > 0) ? args[0]
            : "examples/eclipse/data"), dir);
        EclipseExample host = new EclipseExample (dir);
        // The view is shown before the build, so it is already part of the window text that is
        // printed at the end.
        host.showView ("kodo.jdbc.integration.eclipse.KodoView");
        IProject shop = host.getWorkspace ().getProject ("shop");
        try
        {
            // A failed build is printed rather than rethrown, so the editor and the action still
            // run afterwards.
            host.build (shop);
        }
        catch (Exception e)
        {
            // unlicensed, the enhancer builder stops at the licence check
            System.out.println (e.getMessage () + " " + e.getCause ());
        }
        host.openEditor (host.getFile ("/shop/src/examples/shop/package.jdo"));
        // The selection handed to the action is the project itself.
        host.run ("kodo.jdbc.integration.eclipse.RemoveBuilderAction", shop);
        System.out.println (host.getText ());
        host.close ();
    }
}
