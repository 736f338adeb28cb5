/*
 * Drops the mappings of each class parsed from the JDO files last picked from a project or editor
 * context menu. As with schema building, the context-action methods store the files in the shared
 * instance and perform reads them later. perform builds a fresh global configuration with a
 * JBuilder class loader and lets the user set up a MappingTool by dialog. It then calls drop for
 * each class of each file and calls record once at the end.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.editor.EditorAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.Node;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.Integration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

/**
 * Drops the mappings for the classes of the selected JDO files.
 */
public class DropMappingAction
    extends SafeBrowserAction
    implements ContextActionProvider, EditorContextActionProvider
{
    private static final Localizer _loc = Localizer.forPackage
        (DropMappingAction.class);

    /**
     * Written by setJDOFileNodes and read by perform; each context request replaces it.
     */
    private JDOFileNode[] _files;

    public DropMappingAction()
    {
        super(KodoTools.KODO_TOOLS, _loc.get("dropmapping-action"),
            'D', _loc.get("dropmapping-action"),
            Integration.getIntegration().getIcon("DropMappingTool.gif"),
            _loc.get("dropmapping-action"), _loc.get("dropmapping-action"));
    }

    public void setJDOFileNodes(JDOFileNode[] files)
    {
        _files = files;
    }

    public void perform(Browser browser)
        throws Exception
    {
        JDBCConfiguration conf = ConfigurationPage.getConfiguration();
        JBClassLoader loader = new JBClassLoader();
        // The resolver is set before the tool is built, so the tool and the dialog both see it.
        conf.setClassResolver(JBClassLoader.getResolver(loader));

        MappingTool tool = new MappingTool(conf);
        // A false result means the dialog was cancelled, so nothing is dropped or recorded.
        if (!MappingSchemaSelect.configureByDialog(browser, tool, "refresh"))
            return;

        Class[] classes;
        for (int i = 0; i < _files.length; i++)
        {
            // Classes are parsed with the same loader the resolver wraps, so drop receives classes
            // from that loader.
            classes = _files[i].parseClasses(loader);
            for (int j = 0; j < classes.length; j++)
                tool.drop(classes[j]);
        }
        // record runs once, after every file's classes have been passed to drop; an exception from
        // any drop skips it.
        tool.record();
    }

    public Action getContextAction(Browser browser, Node[] nodes)
    {
        JDOFileNode[] jdos = KodoTools.getJDOFileNodes(nodes);
        if (jdos.length > 0)
        {
            setJDOFileNodes(jdos);
            return this;
        }
        return null;
    }

    public Action getContextAction(EditorPane editor)
    {
        // The editor pane is ignored and the browser's active node is used instead, so the action
        // appears only while a JDO file is active.
        Node node = Browser.getActiveBrowser().getActiveNode();
        if (!(node instanceof JDOFileNode))
            return null;
        setJDOFileNodes(new JDOFileNode[]{ (JDOFileNode) node });
        // The editor menu gets an EditorAction wrapper that routes back into this instance, which
        // holds the single stored node.
        return new EditorAction(getShortText())
        {
            public void actionPerformed(ActionEvent ae)
            {
                DropMappingAction.this.actionPerformed(Browser.getActiveBrowser());
            }
        };
    }

    public int getPriority()
    {
        return 59;
    }
}
