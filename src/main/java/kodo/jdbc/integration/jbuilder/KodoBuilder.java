/*
 * Hooks the Kodo enhancer into the IDE build so that .jdo files are enhanced after Java
 * compilation. initOpenTool registers the builder and the enhancer target. For each node in a
 * build, updateBuildProcess adds either a JDO file node or a package node's JDO display children
 * to a single shared JDOEnhancerTask. endUpdateBuildProcess then makes the enhancer target depend
 * on "postjavacompile". The task class is looked up once by name and cached in a static field.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.build.DependencyBuilder;
import com.borland.jbuilder.node.PackageNode;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.Builder;
import com.borland.primetime.build.BuilderManager;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

/**
 * Handles building .jdo files. In particular, is responsible for enhancing
 * them.
 *
 */
public class KodoBuilder extends Builder {

    public static final String ENHANCER_BUILD_TARGET = "JDOEnhancerTask";
    private static final String[] EXTENSIONS = { ".jdo" };

    public static void initOpenTool(byte majorVersion, byte minorVersion) {
        BuilderManager.registerBuilder(new KodoBuilder());
        // The target is registered under the "postcompile" phase.
        DependencyBuilder.registerTarget(ENHANCER_BUILD_TARGET,
            "postcompile");
    }

    public String[] getBuildExtensions(Project project) {
        return EXTENSIONS;
    }

    public boolean isMakeable(Node node) {
        // The superclass result is ignored, so only JDOFileNode instances are reported as
        // makeable.
        super.isMakeable(node);

        if (node instanceof JDOFileNode)
            return true;
        return false;
    }

    public void updateBuildProcess(BuildProcess process, Node node) {
        if (node instanceof JDOFileNode) {
            updateJDOEnhancer(process, (JDOFileNode) node);
        } else if (node instanceof PackageNode) {
            // A package node is not enhanced itself; only the JDO file nodes among its display
            // children are added to the task.
            JDOFileNode[] nodes = KodoTools.getJDOFileNodes(node.
                getDisplayChildren());
            for (int i = 0; nodes != null && i < nodes.length;
                i++)
                updateJDOEnhancer(process, nodes[i]);
        }
    }

    /**
     * Creates a {@link JDOEnhancerTask}.
     */
    private void updateJDOEnhancer(BuildProcess process,
        JDOFileNode node) {
        // Reusing the first task already registered under the target means all .jdo files in one
        // build process share one enhancer task; a new task is created only when none exists yet.
        JDOEnhancerTask task = (JDOEnhancerTask) process.
            getFirstBuildTask(ENHANCER_BUILD_TARGET,
                (jdoEnhancerTaskClass == null) ? (jdoEnhancerTaskClass =
                    classForName
                    ("kodo.jdbc." +
                        "integration.jbuilder.JDOEnhancerTask"))
                    : jdoEnhancerTaskClass);
        if (task == null)
            task = (JDOEnhancerTask) process.createTask
                ((jdoEnhancerTaskClass == null) ? (jdoEnhancerTaskClass =
                    classForName
                    ("kodo.jdbc." +
                        "integration.jbuilder.JDOEnhancerTask"))
                    : jdoEnhancerTaskClass, ENHANCER_BUILD_TARGET);

        task.addJDOFileNode(node);
    }

    public void endUpdateBuildProcess(BuildProcess process) {
        // Runs once after every node has been visited, so the shared task runs after Java
        // compilation.
        process.addDependency("postjavacompile", ENHANCER_BUILD_TARGET);
    }

    /**
     * Caches the JDOEnhancerTask class once classForName first resolves it; the cache is
     * unsynchronized.
     */
    static Class jdoEnhancerTaskClass;

    /**
     * Behaves like {@link Class#forName} but converts checked
     * exceptions to unchecked ones.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Only the message is carried over; the ClassNotFoundException is not attached as a
            // cause.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
