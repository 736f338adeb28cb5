/*
 * Runs the Kodo mapping tool's "import" action on mapping file nodes chosen in the project tree or
 * the editor. As in the export action, a context lookup stores the nodes in a field and perform
 * reads them later. perform takes the shared Kodo configuration and gives it a class resolver
 * backed by a new JBClassLoader. It then passes the absolute paths of the files, plus that same
 * loader, to MappingTool.run.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.editor.EditorAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.Integration;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

/**
 * Tool for importing mappings.
 *
 */
public class ImportMappingAction
    extends SafeBrowserAction
    implements ContextActionProvider, EditorContextActionProvider {
    private static final Localizer _loc = Localizer.forPackage
        (ImportMappingAction.class);

    /**
     * Set by the latest context lookup, and perform imports exactly these nodes.
     */
    private MappingFileNode[] _files;

    /**
     * Default constructor.
     */
    public ImportMappingAction() {
        super(KodoTools.KODO_TOOLS, _loc.get("mappingimport-action"),
            'I', _loc.get("mappingimport-action"),
            Integration.getIntegration().getIcon("ImportMappingTool.gif"),
            _loc.get("mappingimport-action"),
            _loc.get("mappingimport-action"));
    }

    public void setMappingFileNodes(MappingFileNode[] files) {
        _files = files;
    }

    public void perform(Browser browser)
        throws Exception {
        JDBCConfiguration conf = ConfigurationPage.getConfiguration();
        // The loader can turn source that JBuilder has parsed in the active project into stub
        // classes. This lets classes named in the mappings resolve even when they have no compiled
        // class file.
        JBClassLoader loader = new JBClassLoader();
        // Installing the resolver on the configuration before the run makes every class lookup
        // made through the configuration go through the project-aware loader.
        conf.setClassResolver(JBClassLoader.getResolver(loader));
        // Each node's URL is turned into a local absolute path, and the argument order follows the
        // node order.
        String[] args = new String[_files.length];
        for (int i = 0; i < _files.length; i++)
            args[i] = ((FileNode) _files[i]).getUrl().getFileObject()
                .getAbsolutePath();
        MappingTool.run(conf, "import", args, null, "none", false, false,
            false, false, false, false, null, loader);
    }

    /**
     * The action is returned only when the selection contains mapping file nodes, and those nodes
     * are stored for perform.
     */
    public Action getContextAction(Browser browser, Node[] nodes) {
        MappingFileNode[] jdos = KodoTools.getMappingFileNodes(nodes);
        if (jdos.length > 0) {
            setMappingFileNodes(jdos);
            return this;
        }
        return null;
    }

    /**
     * The editor argument is ignored, and only the browser's active node counts. The returned
     * action runs the outer action with the browser that is active at click time.
     */
    public Action getContextAction(EditorPane editor) {
        Node node = Browser.getActiveBrowser().getActiveNode();

        if (!(node instanceof MappingFileNode)) {
            return null;
        }
        setMappingFileNodes(new MappingFileNode[]{ (MappingFileNode) node });
        return new EditorAction(getShortText()) {
            public void actionPerformed(ActionEvent ae) {
                ImportMappingAction.this.actionPerformed(
                    Browser.getActiveBrowser());
            }
        };
    }

    public int getPriority() {
        return 59;
    }
}
