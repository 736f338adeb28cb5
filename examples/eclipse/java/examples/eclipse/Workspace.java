/*
 * Models a workspace and its Java model directly over a directory tree, without caching anything.
 * Each lookup walks the disk and builds new resource objects through `child`: at the root, a
 * directory holding `.project` becomes a project; below the root, directories become folders and
 * everything else becomes files. A project re-reads its `.project` build commands each time its
 * description is requested, and `setDescription` writes the commands back to the file. A Java
 * project parses `.classpath` once, when it is created, into source, project and library entries
 * plus an output path. Two lookups of the same path return distinct objects.
 */
package examples.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's workspace and Java model over a directory: each subdirectory
 * with a <code>.project</code> file is a project, whose build commands that
 * file lists and whose class path its <code>.classpath</code> gives.
 */
public class Workspace
    implements IWorkspace, IJavaModel
{
    /**
     * Folder over the workspace directory; every resource lookup starts from it.
     */
    private final Root _root;

    public Workspace (File dir)
    {
        _root = new Root (dir);
    }

    public IWorkspaceRoot getRoot ()
    {
        return _root;
    }

    public IProject getProject (String name)
    {
        // The name is resolved as a path under the root: an absent directory gives null, and a
        // directory without `.project` fails the cast.
        return (IProject) _root.findMember (new Path (name));
    }

    public IJavaProject[] getJavaProjects ()
    {
        List projects = new ArrayList ();
        // Every directory that holds `.classpath` must also hold `.project`, since otherwise
        // `child` returns a plain folder and the cast to `Project` fails.
        File[] dirs = _root._file.listFiles ();
        // Sorting by path gives a stable project order independent of the file system's listing
        // order.
        Arrays.sort (dirs);
        for (int i = 0; i < dirs.length; i++)
            if (new File (dirs[i], ".classpath").exists ())
                projects.add (new JavaProject ((Project) _root.child
                    (dirs[i])));
        return (IJavaProject[]) projects.toArray (new IJavaProject[0]);
    }

    /**
     * Any parse or I/O failure becomes a `CoreException` with error severity that wraps the
     * original exception.
     */
    static Document read (File file)
        throws CoreException
    {
        try
        {
            return DocumentBuilderFactory.newInstance ().newDocumentBuilder ().
                parse (file);
        }
        catch (Exception e)
        {
            throw new CoreException (new Status (IStatus.ERROR, "host", 0,
                e.toString (), e));
        }
    }

    /**
     * Returns the trimmed text of the first descendant with the tag, or null if there is none; for
     * `<name> x </name>` it returns `x`.
     */
    static String text (Element e, String tag)
    {
        NodeList nodes = e.getElementsByTagName (tag);
        return (nodes.getLength () == 0) ? null
            : nodes.item (0).getTextContent ().trim ();
    }

    /**
     * A file or folder; the disk is read on each call, so refreshing does
     * nothing.
     */
    static class Res
        implements IResource
    {
        /**
         * The disk is consulted only when a method runs, so nothing about the file is cached here.
         */
        final File _file;
        /**
         * Null only for the root.
         */
        final Res _parent;

        Res (File file, Res parent)
        {
            _file = file;
            _parent = parent;
        }

        public String getName ()
        {
            return _file.getName ();
        }

        public String getFileExtension ()
        {
            // Splits at the last dot: `package.jdo` gives `jdo`, `a.tar.gz` gives `gz`, `.project`
            // gives `project`, and a name with no dot gives null.
            int dot = getName ().lastIndexOf ('.');
            return (dot < 0) ? null : getName ().substring (dot + 1);
        }

        public IPath getLocation ()
        {
            // An absolute file-system path, not a workspace-relative one.
            return new Path (_file.getAbsolutePath ());
        }

        public IProject getProject ()
        {
            // Walks up the parent chain to the nearest project; for the root and for folders
            // outside any project it returns null.
            for (Res r = this; r != null; r = r._parent)
                if (r instanceof IProject)
                    return (IProject) r;
            return null;
        }

        public IContainer getParent ()
        {
            // Null for the root.
            return (IContainer) _parent;
        }

        public void refreshLocal (int depth, IProgressMonitor monitor)
        {
        }

        public void accept (IResourceVisitor visitor)
            throws CoreException
        {
            // If the visitor returns false, the children are skipped; files are visited with no
            // descent. Children are visited in sorted name order and built by the parent's
            // `child`, so under the root they are classified as projects.
            if (!visitor.visit (this) || !_file.isDirectory ())
                return;
            File[] files = _file.listFiles ();
            Arrays.sort (files);
            for (int i = 0; i < files.length; i++)
                ((Folder) this).child (files[i]).accept (visitor);
        }
    }

    static class Folder
        extends Res
        implements IContainer
    {
        Folder (File file, Res parent)
        {
            super (file, parent);
        }

        Res child (File file)
        {
            // The file-or-folder choice is made when the resource is created, from the disk as it
            // is at that moment.
            return (file.isDirectory ()) ? new Folder (file, this)
                : (Res) new FileRes (file, this);
        }

        public IResource findMember (IPath path)
        {
            Res res = this;
            // Empty segments are skipped, so a leading or doubled slash is harmless; from the
            // root, `/shop/src` resolves `shop` through `Root.child` and `src` as a folder.
            String[] segs = path.toString ().split ("/");
            for (int i = 0; i < segs.length; i++)
            {
                if (segs[i].length () == 0)
                    continue;
                File f = new File (res._file, segs[i]);
                // Returns null when a segment does not exist or when the path tries to descend
                // through a file.
                if (!f.exists () || !(res instanceof Folder))
                    return null;
                res = ((Folder) res).child (f);
            }
            // An empty path yields this resource itself.
            return res;
        }
    }

    static class Root
        extends Folder
        implements IWorkspaceRoot
    {
        Root (File dir)
        {
            super (dir, null);
        }

        Res child (File file)
        {
            // Only directories directly under the root become projects, since `Folder.child` never
            // checks for `.project`.
            return (new File (file, ".project").exists ())
                ? new Project (file, this) : super.child (file);
        }
    }

    static class FileRes
        extends Res
        implements IFile
    {
        FileRes (File file, Res parent)
        {
            super (file, parent);
        }

        public InputStream getContents ()
            throws CoreException
        {
            try
            {
                // The caller owns the stream and must close it.
                return new FileInputStream (_file);
            }
            catch (IOException ioe)
            {
                throw new CoreException (new Status (IStatus.ERROR, "host",
                    0, ioe.toString (), ioe));
            }
        }
    }

    static class Project
        extends Folder
        implements IProject, IProjectDescription
    {
        /**
         * Null until `getDescription` runs; each call re-reads `.project` and replaces this array.
         */
        private ICommand[] _commands;

        Project (File dir, Res parent)
        {
            super (dir, parent);
        }

        public IProjectDescription getDescription ()
            throws CoreException
        {
            NodeList cmds = read (new File (_file, ".project")).
                getElementsByTagName ("buildCommand");
            _commands = new ICommand[cmds.getLength ()];
            for (int i = 0; i < _commands.length; i++)
            {
                // A build command without a `name` element yields a null builder name.
                final String name = text ((Element) cmds.item (i), "name");
                _commands[i] = new ICommand ()
                {
                    public String getBuilderName ()
                    {
                        return name;
                    }
                };
            }
            // The project serves as its own description, so `getBuildSpec` and `setBuildSpec` act
            // on this object's array; `setBuildSpec` changes only memory until `setDescription`
            // writes the file.
            return this;
        }

        public ICommand[] getBuildSpec ()
        {
            return _commands;
        }

        public void setBuildSpec (ICommand[] commands)
        {
            _commands = commands;
        }

        /**
         * Write the build commands into <code>.project</code>.
         */
        public void setDescription (IProjectDescription desc,
            IProgressMonitor monitor)
            throws CoreException
        {
            // `.project` must contain a `buildSpec` element. Only that element is rebuilt: each
            // command is written as a name plus an empty `arguments` element, so earlier arguments
            // are lost, while the rest of the file is kept.
            File file = new File (_file, ".project");
            Document doc = read (file);
            Element spec = (Element) doc.getElementsByTagName ("buildSpec").
                item (0);
            // Removes every child, including whitespace text nodes, before the new commands are
            // appended.
            while (spec.getFirstChild () != null)
                spec.removeChild (spec.getFirstChild ());
            ICommand[] cmds = desc.getBuildSpec ();
            for (int i = 0; i < cmds.length; i++)
            {
                Element cmd = doc.createElement ("buildCommand");
                Element name = doc.createElement ("name");
                name.setTextContent (cmds[i].getBuilderName ());
                cmd.appendChild (name);
                cmd.appendChild (doc.createElement ("arguments"));
                spec.appendChild (cmd);
            }
            try
            {
                // The default transformer writes the whole document back over `.project`.
                TransformerFactory.newInstance ().newTransformer ().transform
                    (new DOMSource (doc), new StreamResult (file));
            }
            catch (Exception e)
            {
                throw new CoreException (new Status (IStatus.ERROR, "host",
                    0, e.toString (), e));
            }
        }
    }

    /**
     * A project's class path from its <code>.classpath</code>: source
     * folders, other projects, libraries and the output folder.
     */
    static class JavaProject
        implements IJavaProject
    {
        /**
         * Backing project folder, returned as the underlying resource.
         */
        private final Project _project;
        /**
         * Class-path entries in `.classpath` order, excluding output and container entries.
         */
        private final List _entries = new ArrayList ();
        /**
         * Stays null when `.classpath` has no output entry.
         */
        private IPath _output;

        JavaProject (Project project)
        {
            _project = project;
            try
            {
                // Parsed once, at construction; the checked `CoreException` is rethrown as an
                // unchecked exception so the constructor declares none.
                NodeList cp = read (new File (project._file, ".classpath")).
                    getElementsByTagName ("classpathentry");
                for (int i = 0; i < cp.getLength (); i++)
                    add ((Element) cp.item (i));
            }
            catch (CoreException ce)
            {
                throw new IllegalStateException (ce.toString ());
            }
        }

        private void add (Element e)
        {
            String kind = e.getAttribute ("kind");
            String path = e.getAttribute ("path");
            // A path starting with `/`, or one that is absolute on this platform, is kept as is;
            // any other path is taken relative to the project, so `src` in `shop` becomes
            // `/shop/src`.
            final IPath full = (path.startsWith ("/")
                || new File (path).isAbsolute ()) ? new Path (path)
                : new Path ("/" + _project.getName () + "/" + path);
            // The output entry only records the output location; neither output nor container
            // entries become class-path entries.
            if ("output".equals (kind))
                _output = full;
            if ("output".equals (kind) || "con".equals (kind))
                return;
            // Kind `lib` gives a library entry; otherwise a leading `/` gives a project entry and
            // anything else gives a source entry. For example, `src` with `src` is a source entry,
            // and `src` with `/other` is a project entry.
            final int type = ("lib".equals (kind)) ? IClasspathEntry.CPE_LIBRARY
                : (path.startsWith ("/")) ? IClasspathEntry.CPE_PROJECT
                : IClasspathEntry.CPE_SOURCE;
            _entries.add (new IClasspathEntry ()
            {
                public int getEntryKind ()
                {
                    return type;
                }

                public IPath getPath ()
                {
                    return full;
                }
            });
        }

        /**
         * The flag is ignored; entries come back in file order as a new array.
         */
        public IClasspathEntry[] getResolvedClasspath (boolean ignore)
        {
            return (IClasspathEntry[]) _entries.toArray
                (new IClasspathEntry[0]);
        }

        public IPath getOutputLocation ()
        {
            return _output;
        }

        public IResource getUnderlyingResource ()
        {
            // The project folder, whose name `EclipseExample.compile` compares with the project
            // being built.
            return _project;
        }
    }
}
