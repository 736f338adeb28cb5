package examples.netbeans;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.WizardDescriptor;
import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.SharedClassObject;
import org.openide.windows.TopComponent;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The IDE's part for the module: installs it as the IDE does from its
 * manifest and layer, mounts a folder and works the module's nodes.
 * Run: <code>java examples.netbeans.Ide [folder]</code> (default
 * examples/netbeans/data) opens the metadata editor of ex/package.jdo.
 */
public class Ide
    extends TopManager
{
    /**
     * Prefix under which `resource` looks up the module's `manifest.mf` and `layer.xml` on this
     * class's class loader.
     */
    private static final String MODULE = "kodo/jdbc/integration/netbeans/";

    /**
     * The messages shown to the user.
     */
    public final List notes = new ArrayList ();

    /**
     * The user's answer to questions.
     */
    public Object answer = NotifyDescriptor.YES_OPTION;

    /**
     * Maps a layer file name to the class name in its `templateWizardIterator` attribute; a later
     * file with the same name replaces an earlier one.
     */
    private final Map _templates = new HashMap ();
    /**
     * Objects created from the layer's `.instance` files, in document order; `instance` searches
     * them.
     */
    private final List _instances = new ArrayList ();

    /**
     * Shows nothing: the message is queued in `notes` and the current `answer` is returned, so
     * callers set `answer` before triggering a question.
     */
    public Object notify (NotifyDescriptor nd)
    {
        notes.add (nd.getMessage ());
        return answer;
    }

    /**
     * Install the module: its install class, the loaders of its manifest,
     * then the instances and templates of its layer.
     */
    public static Ide install ()
        throws Exception
    {
        // The default is set before the install class or any loader is created, so they already
        // find this manager.
        Ide ide = new Ide ();
        TopManager.setDefault (ide);
        InputStream in = resource ("manifest.mf");
        Manifest mf = new Manifest (in);
        in.close ();
        String install = mf.getMainAttributes ().getValue
            ("OpenIDE-Module-Install");
        ((ModuleInstall) SharedClassObject.findObject (classOf (install),
            true)).installed ();
        // Manifest sections are keyed by class path; only sections whose `OpenIDE-Module-Class` is
        // `Loader` get an instance, which is created for its side effect and not kept.
        for (Iterator itr = mf.getEntries ().entrySet ().iterator ();
            itr.hasNext ();)
        {
            Map.Entry entry = (Map.Entry) itr.next ();
            if ("Loader".equals (((Attributes) entry.getValue ()).getValue
                ("OpenIDE-Module-Class")))
                SharedClassObject.findObject (classOf ((String) entry.
                    getKey ()), true);
        }

        DocumentBuilder db = DocumentBuilderFactory.newInstance ().
            newDocumentBuilder ();
        db.setEntityResolver (new EntityResolver ()
        {
            public InputSource resolveEntity (String pub, String sys)
            {
                // Every external entity, such as the layer's DTD, resolves to empty text, so
                // parsing never fetches it from its system id.
                return new InputSource (new StringReader (""));
            }
        });
        in = resource ("layer.xml");
        // `getElementsByTagName` returns `file` elements at any depth, in document order.
        NodeList files = db.parse (in).getElementsByTagName ("file");
        in.close ();
        for (int i = 0; i < files.getLength (); i++)
        {
            Element file = (Element) files.item (i);
            String name = file.getAttribute ("name");
            // The 9 characters of `.instance` are dropped and dashes become dots, e.g.
            // `a-b-C.instance` gives class `a.b.C`.
            if (name.endsWith (".instance"))
                ide._instances.add (SharedClassObject.findObject (Class.forName
                    (name.substring (0, name.length () - 9).replace ('-', '.')),
                    true));
            // Attributes are searched among all descendants of this `file`; each
            // `templateWizardIterator` match stores its `newvalue` under the file's own name.
            NodeList attrs = file.getElementsByTagName ("attr");
            for (int j = 0; j < attrs.getLength (); j++)
                if ("templateWizardIterator".equals (((Element) attrs.item (j)).
                    getAttribute ("name")))
                    ide._templates.put (name, ((Element) attrs.item (j)).
                        getAttribute ("newvalue"));
        }
        return ide;
    }

    private static InputStream resource (String name)
    {
        return Ide.class.getClassLoader ().getResourceAsStream (MODULE + name);
    }

    private static Class classOf (String path)
        throws ClassNotFoundException
    {
        // Drops the 6 characters of `.class` and turns slashes into dots, e.g. `a/b/C.class` gives
        // `a.b.C`.
        return Class.forName (path.substring (0, path.length () - 6).
            replace ('/', '.'));
    }

    /**
     * The instance of the class that the layer made, or null.
     */
    public Object instance (Class cls)
    {
        // Returns the first layer instance assignable to `cls`, so with several matches the
        // earliest in the layer wins.
        for (Iterator itr = _instances.iterator (); itr.hasNext ();)
        {
            Object obj = itr.next ();
            if (cls.isInstance (obj))
                return obj;
        }
        return null;
    }

    /**
     * Mount a copy of the folder (the user's class path) and read its Java
     * sources.
     */
    public FileSystem mount (File folder)
        throws IOException
    {
        // The module works on a fresh temporary copy, so files it writes land there and not in
        // `folder`.
        File root = Files.createTempDirectory ("nbmount").toFile ();
        copy (folder, root);
        FileSystem fs = new FileSystem (root);
        Repository.getDefault ().addFileSystem (fs);
        JavaModule.mount (fs.getRoot ());
        return fs;
    }

    /**
     * Unmount the copy and delete it.
     */
    public void unmount (FileSystem fs)
    {
        Repository.getDefault ().removeFileSystem (fs);
        delete (org.openide.filesystems.FileUtil.toFile (fs.getRoot ()));
    }

    private static void delete (File file)
    {
        File[] kids = file.listFiles ();
        // `listFiles` is null for a plain file, so the loop is skipped and only the file itself is
        // deleted; directories are emptied first so their own `delete` can succeed.
        for (int i = 0; kids != null && i < kids.length; i++)
            delete (kids[i]);
        file.delete ();
    }

    private static void copy (File from, File to)
        throws IOException
    {
        File[] kids = from.listFiles ();
        // `from` must be a readable directory, since a null listing would fail here. `Files.copy`
        // never meets an existing target because `to` starts empty.
        for (int i = 0; i < kids.length; i++)
        {
            File dest = new File (to, kids[i].getName ());
            if (kids[i].isDirectory ())
            {
                dest.mkdir ();
                copy (kids[i], dest);
            }
            else
                Files.copy (kids[i].toPath (), dest.toPath ());
        }
    }

    /**
     * The node of the file at the path of the file system.
     */
    public Node node (FileSystem fs, String path)
        throws IOException
    {
        // `path` is relative to the file system's root; the data object, and so the node, comes
        // from whichever installed loader recognises the file.
        return DataObject.find (fs.findResource (path)).getNodeDelegate ();
    }

    /**
     * Build the node as its Build menu item does.
     */
    public boolean build (Node node)
    {
        // Assumes the node offers a `Build` cookie; the job and the cookie both use `DEPTH_ONE`,
        // and the result is whatever `job.start()` reports.
        CompilerCookie build = (CompilerCookie) node.getCookie
            (CompilerCookie.Build.class);
        CompilerJob job = new CompilerJob (Compiler.DEPTH_ONE);
        build.addToJob (job, Compiler.DEPTH_ONE);
        return job.start ();
    }

    /**
     * Run the wizard of the layer's template into the folder: each panel is
     * shown to the user (if any), then stored; the result is the objects
     * made.
     */
    public Set newFromTemplate (String template, FileObject folder, User user)
        throws Exception
    {
        // `template` must be a layer file name collected by `install`; its iterator class is
        // created with the no-argument constructor.
        TemplateWizard.Iterator itr = (TemplateWizard.Iterator) Class.forName
            ((String) _templates.get (template)).getDeclaredConstructor ().
            newInstance ();
        TemplateWizard wiz = new TemplateWizard ();
        wiz.setTargetFolder (DataFolder.findFolder (folder));
        itr.initialize (wiz);
        try
        {
            // Each panel is read, optionally filled, then stored before moving on, so the wizard
            // holds every panel's settings when `instantiate` runs.
            while (true)
            {
                WizardDescriptor.Panel panel = itr.current ();
                panel.readSettings (wiz);
                // With no user, each panel keeps the settings it read.
                if (user != null)
                    user.fill (panel);
                panel.storeSettings (wiz);
                if (!itr.hasNext ())
                    break;
                itr.nextPanel ();
            }
            return itr.instantiate (wiz);
        }
        finally
        {
            // Runs even when a panel or `instantiate` throws, so the iterator is always released.
            itr.uninitialize (wiz);
        }
    }

    /**
     * The user of a wizard.
     */
    public static interface User
    {
        /**
         * Called between a panel's `readSettings` and `storeSettings`, so changes made here are
         * the ones stored.
         */
        public void fill (WizardDescriptor.Panel panel);
    }

    public static void main (String[] args)
        throws Exception
    {
        Ide ide = install ();
        FileSystem fs = ide.mount (new File ((args.length > 0) ? args[0]
            : "examples/netbeans/data"));
        Node jdo = ide.node (fs, "ex/package.jdo");
        ((OpenCookie) jdo.getCookie (OpenCookie.class)).open ();
        // Opening the `package.jdo` node places its editor in the `editor` mode; the first top
        // component of that mode is taken as that editor.
        TopComponent editor = (TopComponent) ide.getWindowManager ().
            getCurrentWorkspace ().createMode ("editor", null, null).
            getTopComponents ().get (0);
        JFrame frame = new JFrame (editor.getName ());
        // Closing the frame ends the program.
        frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        frame.getContentPane ().add (editor);
        frame.setSize (700, 500);
        frame.setVisible (true);
    }
}
