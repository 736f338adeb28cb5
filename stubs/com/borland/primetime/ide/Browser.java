// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

import javax.swing.JFrame;

/**
 * The main window: its active project and node, its project and message
 * views. A new browser becomes the active one; it is never shown here.
 */
public class Browser
    extends JFrame
{
    private static Browser _active;

    private final ProjectView _projectView = new ProjectView ();
    private final MessageView _messageView = new MessageView ();
    private Project _project;
    private Node _node;

    public Browser ()
    {
        _active = this;
    }

    public static Browser getActiveBrowser ()
    {
        return _active;
    }

    public Project getActiveProject ()
    {
        return _project;
    }

    public void setActiveProject (Project project)
    {
        _project = project;
    }

    public Node getActiveNode ()
    {
        return _node;
    }

    public void setActiveNode (Node node, boolean focus)
    {
        _node = node;
    }

    /**
     * Opens the nodes in editors and makes the given one active.
     */
    public void openNodes (Node[] nodes, Node active)
    {
        // Only records the active node here; no editor is opened, unlike the host.
        _node = active;
    }

    public ProjectView getProjectView ()
    {
        return _projectView;
    }

    public MessageView getMessageView ()
    {
        return _messageView;
    }
}
