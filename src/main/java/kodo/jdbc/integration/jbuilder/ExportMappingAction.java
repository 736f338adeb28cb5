/*
 * Exports mappings for JDO metadata file nodes chosen in the JBuilder project tree or open in the
 * editor, making a mapping file node for each one and opening it. The two getContextAction lookups
 * store the chosen nodes in a field, and perform later reads that field. The lookup must therefore
 * run before perform, and the most recent lookup decides which nodes are exported.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.editor.EditorAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.Node;
import com.borland.primetime.vfs.InvalidUrlException;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;

import kodo.jdbc.integration.Integration;

import serp.util.Localizer;

/**
 * Tool for exporting mappings.
 *
 */
public class ExportMappingAction
        extends SafeBrowserAction
        implements ContextActionProvider, EditorContextActionProvider {
    private static final Localizer _loc = Localizer.forPackage(ExportMappingAction.class);

    /**
     * Written by each context action lookup and read by perform, so it always holds the nodes from
     * the latest lookup.
     */
    private JDOFileNode[] _files;

    /**
     * Default constructor.
     */
    public ExportMappingAction() {
        super(KodoTools.KODO_TOOLS, _loc.get("mappingexport-action"),
                'E', _loc.get("mappingexport-action"),
                Integration.getIntegration().getIcon("ExportMappingTool.gif"),
                _loc.get("mappingexport-action"),
                _loc.get("mappingexport-action"));
    }

    public void setJDOFileNodes(JDOFileNode[] files) {
        _files = files;
    }

    public void perform(Browser browser) throws InvalidUrlException, IOException, DuplicateNodeException,
    Exception {
        // A new mapping node is built from each stored JDO node in array order, then made active
        // and opened, so the last node processed ends up active.
        for (int i = 0; i < _files.length; i++) {
            MappingFileNode file = MappingFileNode.createNewNode
                    (browser, _files[i], true);
            browser.setActiveNode(file, true);
            browser.openNodes(new Node[]{ file }, file);
        }
    }

    /**
     * The action is offered only when the selection holds at least one JDO file node. Storing
     * those nodes is a side effect of the lookup, so a later perform exports exactly this
     * selection.
     */
    public Action getContextAction(Browser browser, Node[] nodes) {
        JDOFileNode[] jdos = KodoTools.getJDOFileNodes(nodes);
        if (jdos.length > 0) {
            setJDOFileNodes(jdos);
            return this;
        }
        return null;
    }

    /**
     * The editor argument is ignored, and the browser's active node is checked instead. The
     * returned editor action calls back into the outer action's actionPerformed with whichever
     * browser is active when it fires.
     */
    public Action getContextAction(EditorPane editor) {
        Node node = Browser.getActiveBrowser().getActiveNode();

        if (!(node instanceof JDOFileNode)) {
            return null;
        }
        setJDOFileNodes(new JDOFileNode[]{ (JDOFileNode) node });
        return new EditorAction(getShortText()) {
            public void actionPerformed(ActionEvent ae) {
                ExportMappingAction.this.actionPerformed(
                        Browser.getActiveBrowser());
            }
        };
    }

    /**
     * The import mapping action uses the same priority value.
     */
    public int getPriority() {
        return 59;
    }
}
