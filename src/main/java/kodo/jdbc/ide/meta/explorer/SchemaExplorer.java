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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import kodo.jdbc.ide.meta.repos.IdeSchemaFactory;
import kodo.jdbc.ide.schema.SchemaGroupTreeModel;
import kodo.jdbc.ide.schema.SchemaTreeCellRenderer;
import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

/**
 * Schema Explorer provider. Handles constructing
 * a panel with a {@link JTree} to represent the schema structure as well
 * as managing the {@link SchemaRootAction}s and {@link SchemaAction}s.
 */
public class SchemaExplorer implements TreeSelectionListener, MouseListener {
    private static final Localizer _loc = Localizer.forPackage
        (SchemaExplorer.class);
    private static final String MENU = IdeSchemaFactory.SCHEMA_MENU;

    ///@FIXME visibility
    SchemaGroup _group;
    Ide _ide;
    SchemaGroupTreeModel _model;

    private JPanel _panel;
    private JTree _tree;

    private SMenu _schemaMenu;
    private SMenu _rootMenu;

    private String _file;

    /**
     * Double-click defaults. Null means a double-click does nothing for that kind of selection.
     */
    private SchemaRootAction _root = null;
    private SchemaAction _action = null;

    ///@FIXME Map<SchemaRootAction, SMenu>
    private Map _rootActions = new HashMap();

    ///@FIXME Map<SchemaAction, SMenu>
    private Map _schemaActions = new HashMap();
    
    /**
     * Create a new SchemaExplorer.
     *
     * @param group the initial SchemaGroup to wrap
     */
    public SchemaExplorer(SchemaGroup group) {
        _group = group;
    }

    /**
     * Replace the SchemaGroup currently used to render the available schema
     * structures.
     *
     * @param group the new SchemaGroup
     */
    public void replaceSchemaGroup(SchemaGroup group) {
        // _tree is created only in initialize, so this must not be called before initialize. The
        // new model is built from the new group before _group is reassigned, and the tree is then
        // switched to it.
        _model = new SchemaGroupTreeModel(group, _loc.get("schema-tree-root"));
        _group = group;
        _tree.setModel(_model);
        _tree.revalidate();
    }

    /**
     * Initialize any UI and Ide resources (such as menu items, etc.).
     *
     * @param ide the Ide to use
     */
    public void initialize(Ide ide) {
        // Must run before getComponent, replaceSchemaGroup or any tree event. The model wraps the
        // group given to the constructor, or the last one set.
        _ide = ide;
        _schemaMenu = new SMenu.Pop();
        _rootMenu = new SMenu.Pop();
        _model = new SchemaGroupTreeModel(_group, _loc.get("schema-tree-root"));

        _panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = gbc.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        _tree = new JTree(_model);
        IdeUtils.setDefaults(_tree);
        _tree.setCellRenderer(new SchemaTreeCellRenderer());
        _tree.setRootVisible(true);
        // Selection changes drive which popup and menu items are visible (see valueChanged).
        _tree.getSelectionModel().addTreeSelectionListener(this);
        _tree.addMouseListener(this);

        _panel.add(_tree, gbc);
    }

    /**
     * Return a swing component to wrap the UI.
     *
     * @return the swing component
     */
    public JComponent getComponent() {
        return _panel;
    }

    /**
     * Add an action to be invoked on the SchemaGroup root.
     *
     * @param action the action to add
     */
    public void addRootAction(final SchemaRootAction action) {
        addRootAction(action, false);
    }

    /**
     * Add an action to be invoked on the SchemaGroup root.
     *
     * @param action the action to add
     * @param doubleClick whether this action should be run when
     * the SchemaGroup root is double-clicked in the tree toolbar
     */
    public void addRootAction(final SchemaRootAction action, 
        boolean doubleClick) {
        synchronized (_rootActions) {
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    doRootAction(action);
                }
            };

            // The listener is shared by the popup item and the item added under MENU. The joined
            // SMenu is what is stored, so valueChanged toggles visibility through that single
            // handle.
            SMenu menu = _rootMenu.addItem(action.getLabel(), listener);
            menu = menu.join(Ide.getManager().getMenu().get(MENU).
                addItem(action.getLabel(), listener));
            _rootActions.put(action, menu);
            // Only one root action runs on double-click. A later registration with doubleClick set
            // replaces the earlier one.
            if (doubleClick)
                _root = action;
        }
    }

    /**
     * Remove the given root action.
     */
    public void removeRootAction(final SchemaRootAction action) {
        synchronized (_rootActions) {
            SMenu menu = (SMenu) _rootActions.remove(action);
            // Hides the menu items, which valueChanged no longer updates once the action is removed.
            if (menu != null)
                menu.setVisible(false);
            // Clears the double-click default so a removed action is never run from the tree.
            if (_root == action)
                _root = null;
        }
    }

    /**
     * Add an action to be invoked on the selected schema objects.
     *
     * @param action the action to add
     */
    public void addSchemaAction(final SchemaAction action) {
        addSchemaAction(action, false);
    }

    /**
     * Add an action to be invoked on the selected schema objects.
     *
     * @param action the action to add
     * @param doubleClick whether this action should be run when
     * selected schema objects are double-clicked in the tree toolbar
     */
    public void addSchemaAction(final SchemaAction action, boolean doubleClick) {
        synchronized (_schemaActions) {
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    doSchemaAction(action);
                }
            };

            SMenu menu = _schemaMenu.addItem(action.getLabel(), listener);
            menu = menu.join(Ide.getManager().getMenu().get(MENU).
                addItem(action.getLabel(), listener));
            _schemaActions.put(action, menu);
            // Only one schema action runs on double-click. The last one registered with
            // doubleClick set wins.
            if (doubleClick)
                _action = action;
        }
    }

    /**
     * Remove the given schema action.
     */
    public void removeSchemaAction(SchemaAction action) {
        synchronized (_schemaActions) {
            SMenu menu = (SMenu) _schemaActions.remove(action);
            if (menu != null)
                menu.setVisible(false);
            if (_action == action)
                _action = null;
        }
    }

    /**
     * Perform the given root action.
     */
    private void doRootAction(final SchemaRootAction action) {
        // The status task is added before the worker starts. The finally block marks it done even
        // when the action throws.
        final StatusTask task = Ide.getManager().getStatus().
            addTask(_loc.get("schema-rootaction-status", action.getLabel()));
        IdeWorker worker = new IdeWorker() {
            public Object construct() {
                try {
                    action.doAction(_group);
                }
                catch (IdeException e) {
                    _ide.getManager().raiseError(e.getMessage(), e);
                }
                finally {
                    task.done();
                }
                // construct must return an Object. The value is not read here.
                return new Integer(0);
            }
        };
        worker.start();
    }

    /**
     * Perform the given schema action on the current selection.
     */
    private void doSchemaAction(final SchemaAction action) {
        // The selection is read on the calling thread before the worker starts, so later selection
        // changes do not alter what the action receives. With no selection, no task is added and
        // nothing runs.
        final TreePath[] paths = _tree.getSelectionModel().
            getSelectionPaths();
        if (paths == null || paths.length == 0)
            return;

        final StatusTask task = Ide.getManager().getStatus().
            addTask(_loc.get("schema-schemaaction-status", action.getLabel()));
        IdeWorker worker = new IdeWorker() {
            public Object construct() {
                try {
                    action.doAction(_model.getSchemaObjects(paths), _group);
                }
                catch (IdeException e) {
                    _ide.getManager().raiseError(e.getMessage(), e);
                }
                finally {
                    task.done();
                }
                return new Integer(0);
            }
        };
        worker.start();
    }

    /**
     * Called when the selection changes.
     */
    public void valueChanged(TreeSelectionEvent tse) {
        TreePath[] paths = _tree.getSelectionModel().getSelectionPaths();
        if (paths == null || paths.length == 0)
            return;

        // When the root is selected only root actions may show. Schema actions stay hidden for a
        // root selection or when no schema objects map from the paths.
        boolean root = _model.isRoot(paths);

        for (Iterator i = _rootActions.keySet().iterator(); i.hasNext();) {
            SchemaRootAction rootAction = (SchemaRootAction) i.next();
            ((SMenu) _rootActions.get(rootAction)).setVisible(root && 
                rootAction.isEnabled());
        }

        Object[] objects = _model.getSchemaObjects(paths);
        for (Iterator i = _schemaActions.keySet().iterator(); i.hasNext();) {
            SchemaAction action = (SchemaAction) i.next();
            ((SMenu) _schemaActions.get(action)).
                setVisible(!root && objects != null && action.isEnabled(objects,
                    _group));
        }
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
        if (me.isPopupTrigger())
            handleMenu(me);
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
        // A left-button double-click takes precedence over a popup. Any other press that is not a
        // popup trigger is ignored.
        if (me.getClickCount() == 2 && (me.getModifiers() & 
            	me.BUTTON1_MASK) != 0) {
            handleDoubleClick(me);
        }
        else if (!me.isPopupTrigger())
            return;
        else
            handleMenu(me);
    }

    /**
     * Handle a double-click.
     */
    private void handleDoubleClick(MouseEvent me) {
        final TreePath[] paths = _tree.getSelectionModel().
            getSelectionPaths();
        if (paths == null || paths.length == 0) 
            return;

        // The root double-click action runs only for a root selection with a registered default.
        // Otherwise the schema default runs, if one is set.
        if (_model.isRoot(paths) && _root != null)
            doRootAction(_root);
        else if (_action != null)
            doSchemaAction(_action);
    }

    /**
     * Pop up an appropriate menu.
     */
    private void handleMenu(MouseEvent me) {
        TreePath[] paths = _tree.getSelectionModel().getSelectionPaths();
        if (paths == null || paths.length == 0) 
            return;

        JPopupMenu pop = null;
        if (_model.isRoot(paths)) 
            pop = _rootMenu.getPopup();
        else {
            Object[] objects = _model.getSchemaObjects(paths);
            // No popup is shown when the selection maps to no schema objects.
            if (objects.length == 0) 
                return;
            pop = _schemaMenu.getPopup();
        }
        pop.show(me.getComponent(), me.getX(), me.getY());
    }
}
