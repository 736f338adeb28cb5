/*
 * Runs the JDO enhancer as a JBuilder build task over the metadata file nodes registered with it.
 * Nodes are added through addJDOFileNode before build runs. build then loads the shared
 * configuration and one project class loader, and enhances each node's file in turn. Failures are
 * reported as build problems and never fail the build.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.BuildTask;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.vfs.Url;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;

import serp.util.Localizer;

public class JDOEnhancerTask
    extends BuildTask
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOEnhancerTask.class);

    /**
     * A HashSet, so a node added twice is enhanced once, and nodes are processed in no fixed
     * order.
     */
    private Set nodes = new HashSet ();
    
    public void addJDOFileNode( JDOFileNode node )
    {
        nodes.add(node);
    }

    public boolean build ( BuildProcess process )
    {
        if( nodes.size() == 0 )
            return true;
        
        JDOConfiguration conf = ConfigurationPage.getConfiguration ();
        ClassLoader loader;
        try
        { loader = JBProjectLoader.getClassLoader (process.getProject ()); }
        catch (Throwable t)
        {
            JBLog.log (JDOEnhancer.class.getName () + ": ", t);
            // Without a loader nothing is enhanced. The problem is attached to whichever node the
            // iterator yields first, and build still returns true, as it does on every path.
            process.fireBuildProblem
                ( ((JDOFileNode)nodes.iterator().next()).getUrl(),
                  true,
                  t.getClass ().getName () + ": " + t.getMessage (),
                  -1, -1, null);
            return true;
        }
        
        // doBuild catches its own failures, so one bad file does not stop the rest.
        for( Iterator i = nodes.iterator(); i.hasNext(); )
            doBuild( process, (JDOFileNode)i.next(), conf, loader );

        return true;
    }
    
    private void doBuild ( BuildProcess process,
                           JDOFileNode node,
                           JDOConfiguration conf,
                           ClassLoader loader )
    {
        // Declared outside the try so the catch can attach the problem to this file.
        Url jdoFileUrl = null;
        try
        {
            jdoFileUrl = ((FileNode)node).getUrl ();
            File jdoFile = jdoFileUrl.getFileObject ();
            // A URL with no local file, or one naming a directory or missing file, is skipped
            // without a report.
            if( jdoFile == null || ! jdoFile.isFile() )
                return;

            String fileName = jdoFile.getAbsolutePath ();

            JDOEnhancer.run(
                conf,
                new String[] { fileName },
                null,
                null,
                loader,
                null,
                true );
        }
        catch (Throwable t)
        {
            JBLog.log (JDOEnhancer.class.getName () + ": ", t);
            process.fireBuildProblem
                ( jdoFileUrl, true, t.getClass ().getName() +
                              ": " + t.getMessage (), -1, -1, null);
        }
    }

    private static class BuildProcessPrintStream 
        extends PrintStream
    {
        private BuildProcess buildProcess;
        private String fileName;
        private final JDOEnhancerTask enhancerTask;

        public BuildProcessPrintStream ( JDOEnhancerTask enhancerTask,
                                         BuildProcess buildProcess,
                                         String fileName )
        {
            super (new ByteArrayOutputStream ());
            this.enhancerTask = enhancerTask;
            this.buildProcess = buildProcess;
            this.fileName = fileName;
        }

        /**
         * Sends each println line to the build messages, tagged with the file name and a localized
         * prefix.
         */
        public void println (String str)
        {
            buildProcess.fireBuildMessage
                ( fileName, _loc.get ("build-message-prefix") + " " + str);
        }
    }
}
