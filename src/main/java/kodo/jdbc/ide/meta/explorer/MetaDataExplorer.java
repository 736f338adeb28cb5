/*
 * Wraps a JTree over a MetaDataTreeModel in a panel and turns user gestures into registered
 * actions run against the IdeMappingRepository. Root actions and meta-data actions are each kept
 * in a map from action to the menu handle created for them, so refreshSelection can show or hide
 * every item when the selection changes. A popup trigger opens the root menu when only the root is
 * selected and the meta menu when every selected node is a class. A left double-click runs the
 * default action of the matching kind. Actions run on an IdeWorker with a status task, and
 * repository add and remove events are forwarded to the tree model.
 */
package kodo.jdbc.ide.meta.explorer;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeException;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.IdeWorker;
import com.belridex.ide.util.StatusTask;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOException;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.meta.repos.MetaDataListener;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * A panel abstracting exploration of the meta-datas of an
 * <code>IdeMappingRepository</code>. Allows users to select one or more
 * meta-datas from the repository and run actions on them.
 */
public class MetaDataExplorer
    implements MetaDataListener, TreeSelectionListener, MouseListener
{
    /**
     * Resolves labels and status messages from the package's localized resources.
     */
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataExplorer.class);
    /**
     * Looked up once at class load; names the IDE menu that receives a second item for every
     * action added.
     */
    private static final String MENU =
        _loc.get ("meta-menu");

    /**
     * Passed to every action run; its delegate seeds the tree model in init.
     */
    IdeMappingRepository _repos;
    /**
     * Used from the workers of meta actions to map the selected paths back to ClassMetaData.
     */
    MetaDataTreeModel _model;
    private JPanel _panel;
    private JTree _tree;
    private SMenu _metaMenu;
    private SMenu _rootMenu;
    /**
     * Default root action run on double-click; the last one added with def true wins, and removing
     * it clears it.
     */
    private RootAction _root;
    /**
     * Default meta-data action for double-click, with the same last-wins and clear-on-remove rules
     * as _root.
     */
    private MetaDataAction _meta;
    /**
     * Maps each RootAction to the SMenu handle created when it was added; adds and removes lock on
     * the map itself.
     */
    private Map _rootActions = new HashMap ();
    /**
     * Maps each MetaDataAction to its SMenu handle, with the same locking as _rootActions.
     */
    private Map _metaActions = new HashMap ();

    /**
     * Constructor.
     */
    public MetaDataExplorer (IdeMappingRepository repos)
    {
        _repos = repos;
        init ();
    }

    /**
     * The menus are built before the model and tree, and the tree registers this explorer as
     * selection and mouse listener only after _model is set.
     */
    private void init ()
    {
        _metaMenu = new SMenu.Pop ();
        _rootMenu = new SMenu.Pop ();

        // build tree from repos
        _model = new MetaDataTreeModel (_repos.getDelegate ());

        // panel layout
        _panel = new JPanel (new GridBagLayout ());
        // A single cell with BOTH fill and unit weights lets the tree take the whole panel as it
        // resizes.
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;

        // add tree
        _tree = new JTree (_model);
        IdeUtils.setDefaults (_tree);
        _tree.setCellRenderer (new MetaTreeCellRenderer ());
        _tree.setRootVisible (true);
        _tree.getSelectionModel ().addTreeSelectionListener (this);
        _tree.addMouseListener (this);
        _panel.add (_tree, gbc);
    }

    /**
     * Listen to repository events.
     */
    public void addedMetaData (ClassMetaData meta)
    {
        // Repository events go straight to the model, which fires structure-change events so the
        // tree redraws.
        _model.add (meta);
    }

    public void removedMetaData (ClassMetaData meta)
    {
        _model.remove (meta);
    }

    /**
     * Return a GUI component for this explorer.
     */
    public JComponent getComponent ()
    {
        return _panel;
    }

    /**
     * Add a root action for globally-executable actions.
     */
    public void addRootAction (final RootAction action)
    {
        addRootAction (action, false);
    }

    /**
     * Add a root action.
     *
     * @param def whether this action is the default, meaning that it
     *  might be accessed via double-click
     */
    public void addRootAction (final RootAction action, boolean def)
    {
        synchronized (_rootActions)
        {
            // One listener is shared by the popup item and the IDE-menu item, so either item runs
            // the same action through doRootAction.
            ActionListener listener = new ActionListener ()
            {
                public void actionPerformed (ActionEvent ae)
                {
                    doRootAction (action);
                }
            };
            SMenu menu = _rootMenu.addItem (action.getLabel (), listener);
            // The joined handle is what _rootActions stores and what setVisible later toggles.
            menu = menu.join (Ide.getManager ().getMenu ().get (MENU).
                addItem (action.getLabel (), listener));
            _rootActions.put (action, menu);

            // A later default replaces an earlier one; passing false leaves the current default
            // untouched.
            if (def)
                _root = action;
        }
    }

    /**
     * Remove a root action.
     * @see #addRootAction(RootAction)
     */
    public void removeRootAction (RootAction action)
    {
        synchronized (_rootActions)
        {
            // The map entry is dropped; the menu items already added stay in their menus, hidden.
            SMenu menu = (SMenu) _rootActions.remove (action);
            if (menu != null)
                menu.setVisible (false);

            if (_root == action)
                _root = null;
        }
    }

    /**
     * Add a meta-data action.
     * @see #addMetaDataAction(MetaDataAction, boolean)
     */
    public void addMetaDataAction (MetaDataAction action)
    {
        addMetaDataAction (action, false);
    }

    /**
     * Add a meta-data action.
     *
     * @param def whether this action is the default, meaning that it
     *  might be accessed via double-click
     */
    public void addMetaDataAction (final MetaDataAction action, boolean def)
    {
        synchronized (_metaActions)
        {
            ActionListener listener = new ActionListener ()
            {
                public void actionPerformed (ActionEvent ae)
                {
                    doMetaAction (action);
                }
            };
            // Same wiring as addRootAction, but the listener routes to doMetaAction, which acts on
            // the tree selection at click time.
            SMenu menu = _metaMenu.addItem (action.getLabel (), listener);
            menu = menu.join (Ide.getManager ().getMenu ().get (MENU).
                addItem (action.getLabel (), listener));
            _metaActions.put (action, menu);

            if (def)
                _meta = action;
        }
    }

    /**
     * Remove a meta-data action.
     * @see #addMetaDataAction(MetaDataAction)
     */
    public void removeMetaDataAction (MetaDataAction action)
    {
        synchronized (_metaActions)
        {
            SMenu menu = (SMenu) _metaActions.remove (action);
            if (menu != null)
                menu.setVisible (false);

            if (_meta == action)
                _meta = null;
        }
    }

    /**
     * Run the given root action.
     */
    private void doRootAction (final RootAction action)
    {
        // The task is registered before the worker starts and marked done in the finally clause,
        // so it ends even when doAction throws.
        final StatusTask task = Ide.getManager ().getStatus ().addTask
            (_loc.get ("meta-rootaction-status", action.getLabel ()));
        IdeWorker worker = new IdeWorker ()
        {
            public Object construct ()
            {
                try
                {
                    action.doAction (_repos);
                }
                catch (IdeException ide)
                {
                    // Only IdeException is reported through the IDE error handler; any other
                    // exception leaves construct after the finally clause runs.
                    Ide.getManager ().raiseError
                        (ide.getMessage (), ide);
                }
                finally
                {
                    task.done ();
                }
                return new Integer (0);
            }
        };
        worker.start ();
    }

    /**
     * Run the given meta-data action.
     */
    private void doMetaAction (final MetaDataAction action)
    {
        // The selection is captured here, before the worker starts, so later clicks do not change
        // what the action receives.
        final TreePath[] paths = _tree.getSelectionModel
            ().getSelectionPaths ();
        // With nothing selected no status task is created and the action is not run.
        if (paths == null || paths.length == 0)
            return;

        final StatusTask task = Ide.getManager ().getStatus ().addTask
            (_loc.get ("meta-metaaction-status", action.getLabel ()));
        IdeWorker worker = new IdeWorker ()
        {
            public Object construct ()
            {
                try
                {
                    // Passing false drops package and root nodes instead of rejecting the
                    // selection, so a package plus two classes yields just those two classes, and
                    // a lone package yields an empty array.
                    action.doAction(_model.getMetaData (paths, false), _repos);
                }
                catch (IdeException ide)
                {
                    Ide.getManager ().raiseError
                        (ide.getMessage (), ide);
                }
                catch (JDOException jde)
                {
                    Ide.getManager ().raiseError
                        (jde.getMessage (), jde);
                }
                finally
                {
                    // Menu visibility is re-evaluated against the current selection after every
                    // run, whether it succeeded or failed.
                    refreshSelection ();
                    task.done ();
                }
                return new Integer (0);
            }
        };
        worker.start ();
    }

    /**
     * Update menus to reflect the selection.
     */
    public void valueChanged (TreeSelectionEvent tse)
    {
        // Each selection change re-evaluates the visibility of every registered menu item.
        refreshSelection ();
    }

    /**
     * Refresh actions for current selection.
     */
    final void refreshSelection ()
    {
        TreePath[] paths = _tree.getSelectionModel ().getSelectionPaths ();
        // An empty selection leaves every menu item as it was.
        if (paths == null || paths.length == 0)
            return;

        // set visibility of actions
        boolean root = _model.isRoot (paths);
        // Root items show only for a lone root selection whose action also reports itself enabled.
        Iterator i = _rootActions.keySet ().iterator ();
        while (i.hasNext ())
        {
            RootAction rootAction = (RootAction) i.next ();
            ((SMenu) _rootActions.get (rootAction)).setVisible
                (root && rootAction.isEnabled ());
        }

        // Passing true makes metas null as soon as any selected node is not a class, which hides
        // every meta item; because of the short-circuit, isEnabled only ever sees non-empty arrays
        // of classes.
        ClassMetaData[] metas = _model.getMetaData (paths, true);
        boolean none = metas == null;
        Iterator j = _metaActions.keySet ().iterator ();
        while (j.hasNext ())
        {
            MetaDataAction action = (MetaDataAction) j.next ();
            ((SMenu) _metaActions.get (action)).setVisible
                (!root && !none && action.isEnabled (metas, _repos));
        }
    }

    public void mouseEntered (MouseEvent me)
    {
    }

    public void mouseExited (MouseEvent me)
    {
    }

    public void mouseReleased (MouseEvent me)
    {
        if (me.isPopupTrigger ())
            handleMenu (me);
    }

    public void mouseClicked (MouseEvent me)
    {
    }

    /**
     * Mouse event.
     */
    public void mousePressed (final MouseEvent me)
    {
        // A left-button double-click runs the default action; otherwise a popup trigger opens the
        // menu. Popup triggers arriving on release are handled in mouseReleased.
        if (me.getClickCount () == 2
            && (me.getModifiers () & InputEvent.BUTTON1_MASK) != 0)
            handleDoubleClick (me);
        else if (me.isPopupTrigger ())
            handleMenu (me);
    }

    /**
     * Double-click.
     */
    private void handleDoubleClick (final MouseEvent me)
    {
        // Acts on the current selection rather than on the node under the pointer.
        TreePath[] paths = _tree.getSelectionModel ().getSelectionPaths ();
        if (paths == null || paths.length == 0)
            return;

        // run the default action
        if (_model.isRoot (paths))
        {
            // A double-click on the root with no default root action does nothing.
            if (_root != null)
                doRootAction (_root);
        }
        else
        {
            // Any other selection, even a lone package, goes to the default meta action;
            // doMetaAction keeps only class nodes, so a lone package gives it an empty array.
            if (_meta != null)
                doMetaAction (_meta);
        }
    }

    /**
     * Popup menu trigger.
     */
    private void handleMenu (final MouseEvent me)
    {
        TreePath[] paths = _tree.getSelectionModel ().getSelectionPaths ();
        if (paths == null || paths.length == 0)
            return;

        // get popup menu
        JPopupMenu pop;
        if (_model.isRoot (paths))
            pop = _rootMenu.getPopup ();
        else
        {
            // make sure proper class type(s) have been selected
            ClassMetaData[] metas = _model.getMetaData (paths, true);
            // A selection holding a package, or mixing the root with classes, gets no popup.
            if (metas == null || metas.length == 0)
                return;
            pop = _metaMenu.getPopup ();
        }

        final JPopupMenu finalPop = pop;
        // Showing is deferred to the event queue, at the event's point within the component that
        // received it.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                finalPop.show (me.getComponent (), me.getX (), me.getY ());
            }
        });
    }
}
