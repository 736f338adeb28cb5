package kodo.jdbc.integration.eclipse;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;

import kodo.util.ClassResolver;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

import serp.util.Localizer;

/**
 * Specialized class loader for Eclipse plugins.
 *
 */
public class PluginClassLoader
    extends URLClassLoader
    implements ClassResolver {

    private static Localizer _loc = Localizer.forPackage
        (PluginClassLoader.class);
    private static final String FILE_PREFIX = _loc.get("classloader.file.url");


    private static ClassLoader loader = PluginClassLoader.class.getClassLoader();

    /**
     * The URL list is fixed at construction, so classpath changes made later need a new loader.
     */
    public PluginClassLoader () {
        super (getProjectClasspath ());
    }

    /**
     * Ignores both arguments and always resolves through this loader.
     */
    public ClassLoader getClassLoader (Class context, ClassLoader envLoader)
    {
        return this;
    }

    /**
     * Looks in the project classpath first, then in this plugin's own loader. If both fail, the
     * first exception is rethrown.
     */
    protected Class findClass (String name) throws ClassNotFoundException {
        getURLs();
        try {
            return super.findClass (name);
        } catch (ClassNotFoundException cnfe) {
            try {
                return loader.loadClass (name);
            } catch (ClassNotFoundException cnfe2) {
                //ignore
            }
            throw cnfe;
        }
    }

    /**
     * Return the classpath for the current project workspace.
     */
    private static URL[] getProjectClasspath ()
    {
        List urls = new LinkedList ();

        try {
            IWorkspaceRoot root =
                KodoPlugin.getWorkspace ().getRoot ();
            IJavaModel model = JavaCore.create (root);
            IJavaProject[] projects = model.getJavaProjects ();
            IClasspathEntry[] entries;
            IPath path;
            URL url;

            for (int i = 0; i < projects.length; i++) {
                if (projects[i] == null)
                    continue;

                // grab the classpath entries for the current project
                entries = projects[i].getResolvedClasspath (true);
                for (int j = 0; j < entries.length; j++) {
                    if (entries[j].getEntryKind ()
                        == IClasspathEntry.CPE_PROJECT)
                        continue;
                                                                                
                    path = filterPath (root, entries[j].getPath ());
                    url = toURL (path);
                    urls.add (url);
                }

                // put the output directory on the classpath
                path = filterPath (root, projects[i].getOutputLocation ());
                url = toURL (path);
                urls.add (url);
            }
        } catch (Exception jme) {
            logError (jme, IStatus.ERROR);
        }

        return (URL[]) urls.toArray (new URL[urls.size ()]);
    }

    /**
     * Convert the workspace-relative path to an absolute URL.
     */
    private static URL toURL (IPath path)
        throws MalformedURLException {
        // The trailing slash marks a directory; without it a URLClassLoader treats the URL as a
        // jar.
        String url = FILE_PREFIX + path;
        if (path.toFile ().isDirectory ())
            url += "/";
        return new URL (url);
    }

    /**
     * Returns an IPath representing either the absolute path to a
     * relative path in the workspace, or the absolute path for a full
     * path.
     */
    private static IPath filterPath (IWorkspaceRoot root, IPath path)
    {
        // findMember returns null for paths outside the workspace, such as external jars, which
        // are used as they are.
        IResource res = root.findMember (path);
        if (res == null)
            return path.makeAbsolute ();

        // it's a relative path within the workspace
        return res.getLocation ().makeAbsolute ();
    }

    /**
     * Log an error to the view, or if the view is not initialized yet,
     * to the plugin log file.
     */
    static void logError (Throwable t, int severity)
    {
        // The trace always goes to standard output, in addition to the view or log below.
        t.printStackTrace (System.out);

        KodoView view = KodoView.getView ();
        if (view == null) {
            OutputStream os = KodoPlugin.getDefault ().getLogOutput
                (severity);
            PrintWriter writer = new PrintWriter (os);
            writer.println (_loc.get ("classloader.unknown", t));
            t.printStackTrace (writer);
            writer.flush ();
        } else {
            view.getOutputLog ().error
                (_loc.get ("classloader.unknown", t));
        }
    }
}
