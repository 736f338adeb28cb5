/*
 * Builds a URLClassLoader over a JBuilder project's full class path and source path, with a flag
 * choosing which comes first. For a compiled class file node, getClass works out the fully
 * qualified class name by climbing from the file's directory to the project output directory. It
 * then loads that name through a new loader that puts the class path first.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.node.ClassFileNode;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads the JBuilder project into a URL class loader for
 * retrieving classes at runtime.
 *
 */
public class JBProjectLoader
    extends URLClassLoader {
    /**
     * Construct a URL class loader with the given URLs of classes.
     */
    public JBProjectLoader(URL[] urls) {
        super(urls);
    }

    /**
     * Return the class loader for the given project.
     */
    public static JBProjectLoader getClassLoader(Project project)
        throws MalformedURLException {
        return getClassLoader(project, false);
    }

    /**
     * Return the class loader for the given project, with the option of
     * putting the source path before the class path.
     */
    public static JBProjectLoader getClassLoader(Project project,
        boolean prefixSource)
        throws MalformedURLException {
        // Each call builds a new loader, and no loader is cached between calls.
        return new JBProjectLoader(getProjectClassPath((JBProject) project,
            prefixSource));
    }

    /**
     * Get the project class path.
     */
    private static URL[] getProjectClassPath(JBProject p, boolean prefixSource)
        throws MalformedURLException {
        // Both lists are kept whole and entries in both are not removed. With prefixSource set,
        // sources shadow compiled classes of the same name.
        Url[] classpath = ((PathSet) p.getPaths()).getFullClassPath();
        Url[] sourcepath = ((PathSet) p.getPaths()).getSourcePath();
        ArrayList paths = new ArrayList();
        if (prefixSource) {
            paths.addAll(Arrays.asList(sourcepath));
            paths.addAll(Arrays.asList(classpath));
        } else {
            paths.addAll(Arrays.asList(classpath));
            paths.addAll(Arrays.asList(sourcepath));
        }
        URL[] cp = new URL[paths.size()];
        for (int i = 0; i < paths.size(); i++)
            cp[i] = ((Url) paths.get(i)).getFileObject().toURL();
        return cp;
    }

    /**
     * Uses the class-path-first loader, so compiled classes win over sources with the same name.
     */
    public static Class getClass(ClassFileNode node)
        throws MalformedURLException, ClassNotFoundException {
        ClassLoader cl = JBProjectLoader.getClassLoader
            ((JBProject) ((Node) node).getProject());
        return cl.loadClass(getClassName(node));
    }

    /**
     * The name is built by prepending parent directory names until the output directory is
     * reached. With output /p/classes and file /p/classes/a/b/C.class: "C", then "b.C", then
     * "a.b.C", and the next parent equals the output directory, so "a.b.C" is returned. If the
     * file system root is reached first, IllegalStateException is thrown. A file name without a
     * dot makes substring throw.
     */
    private static String getClassName(ClassFileNode node) {
        Project project = ((Node) node).getProject();
        File outFile = getProjectOutputFile(project);
        JBLog.debug(12, "getClassName: outFile=" + outFile);

        File classFile = ((FileNode) node).getUrl().getFileObject();
        JBLog.debug(12, "getClassName: classFile=" + classFile);

        File curPath = classFile;
        String built = curPath.getName();
        built = built.substring(0, built.lastIndexOf("."));

        curPath = curPath.getParentFile();
        while (true) {
            // File.equals compares path names, so both paths must be written in the same form for
            // the match to happen.
            if (curPath.equals(outFile))
                return built;

            built = curPath.getName() + "." + built;

            JBLog.debug(12, "getClassName: curPath=" + curPath
                + " vs. outFile=" + outFile
                + " [" + built + "]");

            curPath = curPath.getParentFile();
            if (curPath == null)
                throw new IllegalStateException("curPath == null");
        }
    }

    /**
     * The project's "OutPath" property is resolved against the directory of the project path.
     */
    public static File getProjectOutputFile(Project project) {
        return new File(project.getProjectPath().getFileObject(),
            ((Node) project).getProperty("OutPath"));
    }

    /**
     * Joins the URLs with commas, with no leading comma.
     */
    private static String urlString(URL[] urls) {
        StringBuffer sbuff = new StringBuffer();
        for (int i = 0; i < urls.length; i++)
            sbuff.append(sbuff.length() == 0 ? "" : ",").
                append(urls[i].toString());
        return sbuff.toString();
    }
}
