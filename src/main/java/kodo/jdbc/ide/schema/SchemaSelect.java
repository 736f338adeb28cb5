/*
 * Shows a schema group as a tree and reports the user's selection as schema objects, short names
 * or full names, filtered by a scope fixed at construction. Each query reads the tree's current
 * selection paths and passes them, with that scope, to the tree model, which does the lookup. The
 * static helpers wrap the panel in a modal dialog, show it, read the result stored by its buttons,
 * then dispose it. The result is null after Cancel or after the window is closed.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

/**
 * A panel for selecting various schema artifacts.
 *
 */
public class SchemaSelect extends JPanel {

    private static final Localizer _loc = Localizer.forPackage
        (SchemaSelect.class);

    /**
     * Return all valid types.
     */
    public static final int ALL = -1000;

    /**
     * Returns only {@link SchemaGroup} objects.
     */
    public static final int GROUP = 0;

    /**
     * Returns only {@link Schema} objects.
     */
    public static final int SCHEMA = 1;

    /**
     * Returns only {@link Table} objects.
     */
    public static final int TABLE = 2;

    /**
     * Returns only {@link Column} objects.
     */
    public static final int COLUMN = 3;

    private JPanel       _panel;
    private JTree        _tree;
    private SchemaGroupTreeModel _model;
    /**
     * Scope given to the constructor and passed unchanged to every model lookup below; the
     * constructor does not check it against the constants above.
     */
    private final int    _type;     // parameterization

    private final Set _listeners = new HashSet ();

    /**
     * Defaults to discontiguous multi-selection and scope ALL.
     */
    public SchemaSelect (SchemaGroup group) {
        this (group, TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION, ALL);
    }

    /**
     * selectionMode is one of the TreeSelectionModel modes and is set on the tree's selection
     * model. The one-cell GridLayout makes the scroll pane fill the panel.
     */
    public SchemaSelect (SchemaGroup group, int selectionMode, 
        int scope) {
        super (new GridLayout (1, 1));
        _type = scope;
        _model = new SchemaGroupTreeModel (group, null);
        _tree = new JTree (_model);
        IdeUtils.setDefaults (_tree);
        _tree.getSelectionModel ().setSelectionMode (selectionMode);
        _tree.setCellRenderer (new SchemaTreeCellRenderer ());
        JScrollPane scroll = new JScrollPane (_tree,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add (scroll);

    }

    /**
     * Listeners sit on the tree's selection model, so they fire on every selection change,
     * whatever the scope.
     */
    public void addTreeSelectionListener (TreeSelectionListener listener) {
        _tree.getSelectionModel ().addTreeSelectionListener (listener);
    }

    public void removeTreeSelectionListener (TreeSelectionListener listener) {
        _tree.getSelectionModel ().removeTreeSelectionListener (listener);
    }

    /**
     * Goes by the model's name lookup for the current scope rather than the raw tree selection, so
     * it agrees with what getSelectedNames returns.
     */
    public boolean anySelected () {
        return getSelectedNames ().length > 0;
    }

    /**
     * Return the selected schema objects.
     */
    public Object[] getSelectedSchemaObjects () {
        // JTree.getSelectionPaths gives null when nothing is selected, and that null reaches the
        // model unchanged.
        TreePath[] paths = _tree.getSelectionPaths ();
        return _model.getSchemaObjects (_type, paths);
    }

    /**
     * Return the names of all selected schema objects.
     * Depending on scope the name result may vary.
     */
    public String[] getSelectedNames () {
        TreePath[] paths = _tree.getSelectionPaths ();
        return _model.getNames (_type, paths);
    }

    /**
     * Return the full names of all selected schema objects.
     * Depending on scope the name result may vary.
     */
    public String[] getSelectedFullNames () {
        TreePath[] paths = _tree.getSelectionPaths ();
        return _model.getFullNames (_type, paths);
    }

    /**
     * Return the selected schema objects.
     */
    public static Object[] selectByDialog (SchemaGroup group, Frame parent, 
        String title, String message, int selectMode, int type) {
        // SCHEMA mode makes the stored result hold schema objects rather than names.
        SelectDialog sd = new SelectDialog (group, parent, title, message, 
            selectMode, type, SelectDialog.SCHEMA);
        IdeUtils.showDialog (sd);
        Object[] objects = sd.getSelected ();
        sd.dispose ();
        return objects;
    }

    /**
     * Return the names of all selected schema objects.
     */
    public static String[] selectNamesByDialog (SchemaGroup group, 
        Frame parent, String title, String message, int selectMode, int type) {
        SelectDialog sd = new SelectDialog (group, parent, title, message, 
            selectMode, type, SelectDialog.NAME);
        sd.pack ();
        // show on a modal dialog blocks until a button calls hide or the window closes, so
        // getSelected runs only after the user has chosen.
        sd.show ();
        // The cast holds because in NAME mode the stored array comes from getSelectedNames; a null
        // result passes through the cast unchanged.
        String[] names = (String[]) sd.getSelected ();
        sd.dispose ();
        return names;
    }

    /**
     * Return the full names of all selected schema objects.
     */
    public static String[] selectFullNamesByDialog (SchemaGroup group, 
        Frame parent, String title, String message, int selectMode, int type) {
        SelectDialog sd = new SelectDialog (group, parent, title, message, 
            selectMode, type, SelectDialog.FULL_NAME);
        sd.pack ();
        sd.show ();
        String[] names = (String[]) sd.getSelected ();
        sd.dispose ();
        return names;
    }

    /**
     *  An implementation of a JDialog which contains the SchemaSelect panel.
     */
    static class SelectDialog extends JDialog {

        /**
         * Result kinds chosen by the ret argument; getSelectedObjects switches on them.
         */
        final static int SCHEMA = 0;

        /** Return short names. */
        final static int NAME = 1;

        /** Return full names. */
        final static int FULL_NAME = 2;

        private final SchemaSelect _select;
        private JButton      _addButton;
        /**
         * Guards _selected, which the button and window listeners write and the static helpers
         * read after the dialog closes.
         */
        private final Object _lock     = new Integer (1);
        private final int    _return;     // parameterization
        /**
         * Stays null until Select is pressed; Cancel and window closing set it back to null.
         */
        private Object[]     _selected;

        SelectDialog (SchemaGroup group, Frame parent, String title, 
            String message, int selectMode, int type, int ret) {
            super (parent, title, true);
            _return = ret;
            JPanel panel = new JPanel (new GridBagLayout ());
            panel.setPreferredSize (new Dimension (500, 300));
            setContentPane (panel);
            GridBagConstraints gbc = new GridBagConstraints ();
            gbc.insets = new Insets (5, 10, 5, 10);
            // REMAINDER makes each added component end its row, so the message, the tree and the
            // button row stack vertically.
            gbc.gridwidth = GridBagConstraints.REMAINDER;

            if (message != null) {
                gbc.weighty = 0;
                gbc.weightx = 1;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                JLabel messageLabel = new JLabel (message);
                panel.add (messageLabel, gbc);
                // gridy starts as RELATIVE, which is -1, so this gives 1 and the step after the
                // tree gives 5; without a message that step gives 3. Only the order of the rows
                // matters.
                gbc.gridy += 2;
            }

            gbc.weightx = 1;
            // Only the tree has weighty 1, so it takes all extra height when the dialog grows.
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.CENTER;
            _select = new SchemaSelect (group, selectMode, type);
            panel.add (_select, gbc);
            gbc.gridy += 4;

            // Add "Select" and "Cancel" buttons.
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.weighty = 0;
            // RELATIVE makes Select the next-to-last cell in its row, and Cancel's REMAINDER
            // closes that row.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            _addButton = new JButton (IdeConstants.SELECT);
            _addButton.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent ae) {
                    // The selection is read before hide, because hiding ends the modal wait and
                    // the helper then reads _selected at once.
                    SelectDialog.this.setSelected (getSelectedObjects ());
                    hide ();
                }
            });
            // Starts disabled so that Select cannot store an empty lookup; the listener below
            // enables it once anySelected is true.
            _addButton.setEnabled (false);
            panel.add (_addButton, gbc);
            _select.addTreeSelectionListener (new TreeSelectionListener () {
                public void valueChanged (TreeSelectionEvent e) {
                    _addButton.setEnabled (_select.anySelected ());
                }
            });


            // gridx goes from RELATIVE (-1) to 1, placing Cancel to the right of Select.
            gbc.gridx += 2;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            JButton cancel = new JButton (IdeConstants.CANCEL);
            cancel.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent ae) {
                    SelectDialog.this.setSelected (null);
                    hide ();
                }
            });
            addWindowListener (new WindowAdapter () {

                // JDialog hides itself on close by default, which ends the modal wait; this
                // listener only clears the result so the helper returns null.
                public void windowClosing (WindowEvent we) {
                    SelectDialog.this.setSelected (null);
                } 
            });
            panel.add (cancel, gbc);
        }

        /**
         * Maps the ret code to the matching panel query; any other code throws
         * IllegalStateException when Select is pressed.
         */
        private Object[] getSelectedObjects () {
            switch (_return) {
                case SCHEMA: 
                    return _select.getSelectedSchemaObjects ();
                case NAME: 
                    return _select.getSelectedNames ();
                case FULL_NAME: 
                    return _select.getSelectedFullNames ();
                default: 
                    throw new IllegalStateException ();
            }
        }

        final void setSelected (Object[] o) {
            synchronized (_lock) {
                _selected = o;
            }
        }

        Object[] getSelected () {
            synchronized (_lock) {
                return _selected;
            }
        }
    }
}
