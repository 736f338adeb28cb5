/*
 * Offers a "create mapping" action in the project tree and JDO editor context menus, creating a
 * .mapping file for each selected .jdo file. Both getContextAction variants store the chosen JDO
 * nodes in _files and then return an action. The tree variant returns this action itself. The
 * editor variant returns a wrapper that calls this action's actionPerformed with the active
 * browser. perform then creates each mapping node through MappingFileNode.createNewNode and opens
 * it. Because _files is state on one instance, it holds whatever selection the latest
 * getContextAction call stored.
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
 * Implements the mapping file creation context action and tool.
 *
 */
public class MappingFileCreateAction
    extends SafeBrowserAction
    implements ContextActionProvider, EditorContextActionProvider {

    static Class mappingFileCreateActionClass;

    /**
     * kodo.jdbc.integration.jbuilder resource localizer.
     */
    private static final Localizer _loc = Localizer.forPackage
        ((mappingFileCreateActionClass == null) ? (mappingFileCreateActionClass =
            classForName("kodo.jdbc.integration.jbuilder.MappingFileCreateAction"))
            : mappingFileCreateActionClass);

    /**
     * Set only by setJDOFileNodes; perform needs it non-null, which a prior getContextAction call
     * ensures.
     */
    private JDOFileNode[] _files;

    public MappingFileCreateAction() {
        super(KodoTools.KODO_TOOLS, _loc.get("mappingcreate-action"),
            'C', _loc.get("mappingcreate-action"),
            Integration.getIntegration().getIcon("AddMappingTool.gif"),
            _loc.get("mappingcreate-action"),
            _loc.get("mappingcreate-action"));
    }

    public void setJDOFileNodes(JDOFileNode[] files) {
        _files = files;
    }

    public void perform(Browser browser)
        throws InvalidUrlException, IOException, DuplicateNodeException,
        Exception {
        for (int i = 0; i < _files.length; i++) {
            // Passing false makes createNewNode fill the file by refreshing mappings from the
            // parsed metadata rather than exporting them.
            MappingFileNode file = MappingFileNode.createNewNode
                (browser, _files[i], false);
            browser.setActiveNode((Node) file, true);

            // force the file to open
            browser.openNodes(new Node[]{(Node) file}, (Node) file);
        }
    }

    // ContextActionProvider implementation
    public Action getContextAction(Browser browser, Node[] nodes) {
        JDOFileNode[] files = KodoTools.getJDOFileNodes(nodes);
        // Returning null keeps the action out of the menu when no JDO file node is selected.
        if (files.length > 0) {
            setJDOFileNodes(files);
            return this;
        }
        return null;
    }

    // EditorContextActionProvider implementation
    public Action getContextAction(EditorPane pane) {
        // The editor pane argument is ignored; the selection comes from the active browser's
        // active node.
        Node node = Browser.getActiveBrowser().getActiveNode();
        if (!(node instanceof JDOFileNode))
            return null;
        setJDOFileNodes(new JDOFileNode[]{(JDOFileNode) node});
        return new EditorAction(getShortText()) {
            public void actionPerformed(ActionEvent evt) {
                MappingFileCreateAction.this.actionPerformed
                    (Browser.getActiveBrowser());
            }
        };
    }

    public int getPriority() {
        // Fixed priority value reported to the IDE for ordering context actions.
        return 59;
    }

    /**
     * Behaves like {@link Class#forName} but converts checked
     * exceptions to unchecked ones.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Only the message is carried over; the original exception is not kept as a cause.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
