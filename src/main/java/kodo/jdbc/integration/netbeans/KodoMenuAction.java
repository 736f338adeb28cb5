/*
 * Groups the enhancer action and three mapping tool actions under one IDE menu, popup menu or
 * toolbar. getStartString and handleNodes throw AbstractMethodError, so the action does its work
 * only through the presenters of its sub-actions. enableNode widens the superclass check to nodes
 * that carry a MappingDataObject cookie.
 */
package kodo.jdbc.integration.netbeans;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import org.openide.awt.Actions;
import org.openide.awt.JMenuPlus;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * Menu action installed in the Netbeans IDE.
 */
public class KodoMenuAction extends AbstractAction
    implements Presenter.Menu, Presenter.Toolbar, Presenter.Popup {

    private static Localizer _loc = Localizer.forPackage (KodoMenuAction.class);
    private static final String NAME = _loc.get ("menu-action-name");
    /**
     * Sub-actions in display order; a null entry becomes a separator in menus and toolbars.
     */
    private static final SystemAction[] _actions = new SystemAction[] {
	SystemAction.get (EnhancerAction.class), null,
	SystemAction.get (MappingToolAction.Refresh.class),
	SystemAction.get (MappingToolAction.Drop.class),
	SystemAction.get (MappingToolAction.BuildSchema.class),
    };

    public KodoMenuAction () {
	super (_loc.get ("menu-action-name"), _loc.get ("menu-action-icon"));
    }

    ////////////
    // Overrides
    ////////////

    public HelpCtx getHelpCtx () {
	return HelpCtx.DEFAULT_HELP;
    }

    protected String getStartString () {
	throw new AbstractMethodError ();
    }

    protected boolean enableNode (Node node) {
	// A node enables the action when the superclass accepts it or when it carries a
	// MappingDataObject cookie.
	if (super.enableNode (node)) {
            return true;
        }

        if (node.getCookie (MappingDataObject.class) != null) {
            return true;
        }

	return false;
    }

    protected void handleNodes (Node[] nodes, InputOutput io) {
	throw new AbstractMethodError ();
    }


    ///////////
    // I/O
    ///////////

    /**
     * Return the menu representation of {@link #KodoMenuAction}
     */
    public JMenuItem getMenuPresenter () {
	return createMenu (true);
    }

    /**
     * Returns the popup representation of {@link #KodoMenuAction}
     */
    public JMenuItem getPopupPresenter () {
	return createMenu (false);
    }

    /**
     * With menu true the result gets the icon and the sub-actions' menu presenters; with false,
     * for popups, it gets no icon and their popup presenters. A sub-action without the matching
     * presenter type is skipped.
     */
    private JMenuItem createMenu (boolean menu) {
	JMenuPlus theMenu = new JMenuPlus ();
        theMenu.setName (getName ());
        Actions.setMenuText (theMenu, getName (), menu);

	if (menu)
	    theMenu.setIcon (getIcon ());

	for (int i = 0; i < _actions.length; i++) {
	    if (_actions[i] == null)
		theMenu.addSeparator ();
	    else if (menu && _actions[i] instanceof Presenter.Menu)
		theMenu.add (((Presenter.Menu) _actions[i]).getMenuPresenter ());
	    else if (!menu && _actions[i] instanceof Presenter.Popup)
		theMenu.add (((Presenter.Popup) _actions[i]).getPopupPresenter ());
	}

	return theMenu;
    }

    /**
     * Return a toolbar holding the presenters of the sub-actions.
     */
    public Component getToolbarPresenter () {
	// Nulls become separators, and only sub-actions that implement Presenter.Toolbar add a
	// component.
	JToolBar toolbar = new JToolBar ();
	toolbar.setName (getName ());
	for (int i = 0; i < _actions.length; i++) {
	    if (_actions[i] == null) {
		toolbar.addSeparator ();
	    } else if (_actions[i] instanceof Presenter.Toolbar) {
		toolbar.add (((Presenter.Toolbar) _actions[i])
		    .getToolbarPresenter ());
	    }
	}
	return toolbar;
    }
}
