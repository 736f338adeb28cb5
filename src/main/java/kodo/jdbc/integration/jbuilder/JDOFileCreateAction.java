/*
 * Creates a JDO metadata file for chosen Java sources and opens it in the browser. It is offered
 * from the project context menu and from the editor context menu. Each getContextAction stores the
 * chosen files in _files before returning an action. perform later reads that field and hands it
 * to JDOFileNode.createNewNode.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.node.JavaFileNode;
import com.borland.primetime.actions.UpdateAction;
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

import serp.util.Localizer;

public class JDOFileCreateAction
    extends SafeBrowserAction
    implements ContextActionProvider, EditorContextActionProvider
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOFileCreateAction.class);

    /**
     * Shared by both menu paths and overwritten each time a menu is built, so perform acts on the
     * selection offered last.
     */
    private JavaFileNode[] _files;

    public JDOFileCreateAction ()
    {
        super (
            KodoTools.KODO_TOOLS,
            _loc.get ("jdocreate-action"),
            'C',
            _loc.get ("jdocreate-action"),
            KodoTools.JDO_ICON,
            _loc.get ("jdocreate-action"),
            _loc.get ("jdocreate-action")
        );
    }

    public void setJavaFileNodes (JavaFileNode[] files)
    {
        _files = files;
    }

    public void perform(Browser browser)
        throws InvalidUrlException, IOException, DuplicateNodeException, Exception
    {
        // Create the jdo file
        JDOFileNode jdo = JDOFileNode.createNewNode(browser, _files);

        // open them and set the active node to the jdo file
        browser.setActiveNode(jdo, true);
        browser.openNodes(new Node[]{jdo}, jdo);
    }

    public Action getContextAction (Browser browser, com.borland.primetime.node.Node[] nodes)
    {
        JavaFileNode[] javas = KodoTools.getJavaFileNodes (nodes);
        // Returning null keeps the action out of the menu when KodoTools finds no Java files in
        // the selection.
        if (javas.length == 0)
            return null;

        setJavaFileNodes (javas);
        return this;
    }

    public Action getContextAction (EditorPane editor)
    {
        Node node = Browser.getActiveBrowser ().getActiveNode ();
        if (!(node instanceof JavaFileNode))
            return null;

        setJavaFileNodes (new JavaFileNode[] { (JavaFileNode) node });
        // The editor menu gets a wrapper whose click is routed back to this action with the active
        // browser.
        return new EditorAction (getShortText ())
        {
            public void actionPerformed (ActionEvent ae)
            {
                JDOFileCreateAction.this.actionPerformed (Browser.getActiveBrowser ());
            }
        };
    }

    public int getPriority ()
    {
        return 99;
    }
}
