// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.util.actions;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JMenuItem;

import org.openide.nodes.Node;

/**
 * An action on the selected nodes, shown as a menu item or button.
 */
public abstract class NodeAction
    extends SystemAction
    implements Presenter.Menu, Presenter.Popup, Presenter.Toolbar
{
    protected abstract void performAction (Node[] nodes);

    protected abstract boolean enable (Node[] nodes);

    /**
     * These items run nothing and ignore enable, unlike NetBeans.
     */
    public JMenuItem getMenuPresenter ()
    {
        return new JMenuItem (getName (), getIcon ());
    }

    public JMenuItem getPopupPresenter ()
    {
        return new JMenuItem (getName ());
    }

    public Component getToolbarPresenter ()
    {
        JButton button = new JButton (getIcon ());
        button.setToolTipText (getName ());
        return button;
    }
}
