/*
 * Runs the mapping tool's buildSchema step on the JDO files last picked from a project or editor
 * context menu. The context-action methods store the selected nodes in this shared instance and
 * return it, and perform reads them later, so a context request has to come before a run. perform
 * asks for schema options by dialog, builds a fresh global configuration with a JBuilder class
 * loader, passes the files' absolute paths to MappingTool.run, and closes the optional output
 * file.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.editor.EditorAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.vfs.InvalidUrlException;
import com.belridex.ide.util.IdeUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.Action;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.Integration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

/**
 * Creates a schema based on the mapping defaults.
 */
public class BuildSchemaAction
    extends SafeBrowserAction
    implements ContextActionProvider, EditorContextActionProvider
{
    private static final Localizer _loc = Localizer.forPackage
        (BuildSchemaAction.class);

    /**
     * Written by setJDOFileNodes and read by perform; null until the first context request, and
     * replaced by each later one.
     */
    private JDOFileNode[] _files;

    public BuildSchemaAction()
    {
        super(KodoTools.KODO_TOOLS, _loc.get("buildschema-action"),
            'B', _loc.get("buildschema-action"),
            Integration.getIntegration().getIcon("BuildSchemaMappingTool.gif"),
            _loc.get("buildschema-action"), _loc.get("buildschema-action"));
    }

    public void setJDOFileNodes(JDOFileNode[] files)
    {
        _files = files;
    }

    public void perform(Browser browser)
        throws InvalidUrlException, IOException, DuplicateNodeException,
        Exception
    {
        MappingSchemaSelect sel = MappingSchemaSelect.configureByDialog
            (browser, "refresh");
        // A null selection means the dialog was cancelled, so nothing is opened or run.
        if (sel == null)
            return;
        String action = sel.getSchemaAction();
        boolean read = sel.getReadSchema();
        boolean ignore = sel.getIgnoreErrors();
        boolean drop = sel.getDropUnusedComponents();

        String file = sel.getSchemaFile();
        Writer writer = null;
        // An empty path leaves the writer null; otherwise FileWriter creates or truncates the
        // named file before the tool runs.
        if (!IdeUtils.isEmpty(file))
        {
            File f = new File(file);
			writer = new BufferedWriter(new FileWriter(f));
        }

        JDBCConfiguration conf = ConfigurationPage.getConfiguration();
        // This loader becomes the configuration's class resolver and is also passed to the tool,
        // so both resolve classes the same way.
        JBClassLoader loader = new JBClassLoader();
        conf.setClassResolver(JBClassLoader.getResolver(loader));
        
        // get the files arguments
        String[] args = new String[_files.length];
        // Each node's URL is turned into a local absolute path, in the same order as the
        // selection.
        for (int i = 0; i < _files.length; i++)
            args[i] = ((FileNode)_files[i]).getUrl().
                getFileObject().getAbsolutePath();
        
        MappingTool.run(conf, "buildSchema", args, 
            null, action, drop, ignore, read, read, read,
            read, writer, loader);

        // close the writer so it flushes
		if (writer != null) {
        	// Closing flushes the buffered output to the file.
        	writer.close();
		}
    }

    public Action getContextAction(Browser browser, Node[] nodes)
    {
        JDOFileNode[] jdos = KodoTools.getJDOFileNodes(nodes);
        // The action is offered only when at least one JDO file is selected; returning this
        // instance makes those files the target of the next run.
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
        // appears only while a JDO file is the active node.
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
                BuildSchemaAction.this.actionPerformed(Browser.getActiveBrowser());

            }
        };
    }

    public int getPriority()
    {
        return 59;
    }
}
