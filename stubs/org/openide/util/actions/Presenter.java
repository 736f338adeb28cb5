// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.util.actions;

import java.awt.Component;

import javax.swing.JMenuItem;

/**
 * Presentation of an action in menus and tool bars.
 */
public interface Presenter
{
    public static interface Menu
        extends Presenter
    {
        public JMenuItem getMenuPresenter ();
    }

    public static interface Popup
        extends Presenter
    {
        public JMenuItem getPopupPresenter ();
    }

    public static interface Toolbar
        extends Presenter
    {
        public Component getToolbarPresenter ();
    }
}
