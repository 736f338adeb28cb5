/*
 * Node action that runs the bytecode enhancer on the selected JDO files and classes. It uses the
 * shared JDBC configuration, a class loader built on the action's output window, and a
 * NetBeansBytecodeWriter.
 */
package kodo.jdbc.integration.netbeans;

import kodo.enhance.JDOEnhancer;
import kodo.jdbc.conf.JDBCConfiguration;

import org.openide.execution.NbClassLoader;
import org.openide.nodes.Node;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

public class EnhancerAction
    extends AbstractAction {

    private static Localizer _loc = Localizer.forPackage
        (EnhancerAction.class);

    public EnhancerAction () {
        super (_loc.get ("enhancer-action-name"), _loc.get ("enhancer-action-icon"));
    }

    protected String getStartString () {
        return _loc.get ("enhancer-action-start");
    }

    protected void handleNodes (Node[] nodes, InputOutput io)
        throws Exception {
        KodoSettings.getDefault ();
        JDBCConfiguration conf = KodoSettings.getJDBCConfiguration ();
        ClassLoader loader = new NbClassLoader (io);

        // No listener is passed, so no compiled-class callbacks are made; the arguments are just
        // paths and class names.
        String[] args = parseNodesToArg (nodes, null, io);
        JDOEnhancer.run (conf, args, null, null, loader,
            new NetBeansBytecodeWriter (), true);
    }
}
