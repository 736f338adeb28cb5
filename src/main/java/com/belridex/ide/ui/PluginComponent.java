/*
 * A Swing editor that edits a plugin setting as a two-column table of class and properties rows.
 * It takes either one PluginValue, shown as a single headerless row, or a PluginListValue, which
 * adds Add and Remove buttons. The Model holds the Plugin rows. The Table picks a renderer and an
 * editor per cell, based on whether the row's class resolves through unalias. Edits and removals
 * notify registered ActionListeners with getString(), which joins the rows back into the
 * comma-separated "name(props)" form.
 */
package com.belridex.ide.ui;

import com.belridex.conf.AbstractValue;
import com.belridex.conf.Configurations;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import serp.util.Localizer;

/**
 * A GUI for editing plugin values.
 */
public class PluginComponent
    extends JComponent {

    static final Localizer _loc = Localizer.forPackage(PluginComponent.class);
    private static final String _none = _loc.get("plugin-noprops");
    private static final Border _singleBorder = 
        BorderFactory.createBevelBorder(BevelBorder.LOWERED);

    /**
     * Column indexes shared by the Model and the Table.
     */
    private static final int CLASS = 0;
    private static final int PROPS = 1;

    private JTable _table;
    private JButton _add;
    private JButton _remove;

    /**
     * True for the single-value constructor; it hides the header and scrollbars, adds bevel
     * borders and omits the buttons.
     */
    private boolean _single = false;
    private ClassLoader _loader;
    private ComboBoxTableCellRenderer _renderer;
    private AbstractValue _plugin;
    private Model _model;
    private TableCellEditor _classEditor;
    private TableCellEditor _propertiesEditor;

    /**
     * The single value is passed to init as one-element parallel arrays of class name and
     * properties.
     */
    public PluginComponent(PluginValue plugin, ClassLoader loader) {
        _single = true;
        _plugin = plugin;
        _loader = loader;
        init(new String[]{ plugin.getClassName() },
            new String[]{ plugin.getProperties() });
    }

    public PluginComponent(PluginListValue plugin, ClassLoader loader) {
        _plugin = plugin;
        _loader = loader;
        String[] classes = plugin.getClassNames();
        String[] props = plugin.getProperties();
        init(classes, props);
    }

    public String getString() {
        StringBuffer buf = new StringBuffer();
        boolean first = true;

        // Rows with no class are skipped, and the comma is written only before the second and
        // later kept rows. For example, rows (A, "x=1"), (null, "y=2") and (B, empty) give
        // alias(A)(x=1),alias(B).
        for (Plugin plugin : _model.values) {
            if (plugin.cls == null)
                continue;
            if (first)
                first = false;
            else
                buf.append(',');
            buf.append(Configurations.alias(plugin.cls, _plugin));
            // Empty properties add no parentheses after the name.
            if (IdeUtils.isEmpty(plugin.props))
                continue;
            buf.append('(').append(plugin.props).append(')');
        }
        return buf.toString();
    }

    private void init(String[] classes, String[] props) {
        String[] aliases = _plugin.getAliases();
        // Keeps every even-indexed entry of the alias pairs, so {a0, c0, a1, c1} yields keys {a0,
        // a1} for the class renderer.
        String[] keys = new String[aliases.length / 2];
        for (int i = 0; i < aliases.length; i += 2)
            keys[i / 2] = aliases[i];
        _renderer = new ComboBoxTableCellRenderer(keys, true, true);
        // The shared class-column editor starts with a placeholder value; the table sets the real
        // cell value whenever editing begins.
        _classEditor = new DefaultCellEditor(
            new PluginComboBox(String.class.getName(), _plugin, _loader));

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 1;
        // The table spans three grid rows, so the Add and Remove buttons can sit in rows 1 and 2
        // of the column to its right.
        gbc.gridheight = 3;
        gbc.fill = GridBagConstraints.BOTH;

        _model = new Model();
        _table = new Table(this, _model);
        JScrollPane scroll;

        // Row height follows the combo renderer, so the combo box in each class cell is not
        // clipped.
        _table.setRowHeight(_renderer.getPreferredSize().height);
        // Single mode shows exactly one row, with no scrollbars or header; list mode scrolls
        // vertically, with a row count of 3.
        if (_single) {
            scroll = new JScrollPane(_table, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            IdeUtils.setTableScroll(_table, 1);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            _table.setTableHeader(null);
        } else {
            scroll = new JScrollPane(_table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            IdeUtils.setTableScroll(_table, 3);
        }

        add(scroll, gbc);

        if (!_single) {
            gbc.gridheight = 1;
            gbc.gridx = 2;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            _add = new JButton(IdeConstants.ADD);
            add(_add, gbc);
            gbc.gridy = 2;

            _remove = new JButton(IdeConstants.REMOVE);
            add(_remove, gbc);
            installListeners();
        }

        // Rows are loaded in their alias form; props must have at least as many entries as
        // classes.
        for (int i = 0; i < classes.length; i++)
            _model.addRow(
                Configurations.alias(classes[i], _plugin), props[i]);
        // Created last because its constructor copies the table's font and foreground, so _table
        // must already exist.
        _propertiesEditor = new PropertiesEditor(this);
    }

    private void installListeners() {
        _add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Adds an empty row for the user to fill in; addRow does not fire an ActionEvent.
                _model.addRow(null, null);
            }
        });
        _remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The anchor index is -1 when nothing was selected, and removeRow then does
                // nothing.
                int row = _table.getSelectionModel().getAnchorSelectionIndex();
                _model.removeRow(row);
            }
        });
    }

    /**
     * Resolves a name or an alias to a Class through the component's loader, running static
     * initializers. It returns null on any exception or linkage error, and the Table uses that
     * null to mark a row invalid.
     */
    private Class unalias(String name) {
        String cls = Configurations.unalias(name, _plugin);
        try {
            return Class.forName(cls, true, _loader);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    private void fireActionEvent() {
        // The event, whose command is getString(), is built only once and only when at least one
        // listener exists.
        ActionEvent ae = null;
        Object[] listeners = listenerList.getListeners(ActionListener.class);

        for (int i = 0; i < listeners.length; i++) {
            if (ae == null)
                ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    getString());
            ((ActionListener) listeners[i]).actionPerformed(ae);
        }
    }

    public static void main(String[] args) {
        PluginValue value = new PluginValue("foo");
        value.setDefault("goo");
        value.setAliases(new String[]{
            "integer", Integer.class.getName(),
            "double", Double.class.getName(),
            "number", Number.class.getName(),
            "float", Float.class.getName(),
            "string", String.class.getName() });
        value.setString("integer(foo=test)");
        PluginComponent component =
            new PluginComponent(value, PluginComboBox.class.getClassLoader());
        JOptionPane.showConfirmDialog(null, component);
        System.out.println("Props;" + component.getString());
        System.exit(0);
    }

    private static class Foo {
        public void setFoo(String str) {
        }

        public String getFoo() {
            return "Foo";
        }
    }

    private class Plugin {

        String cls;
        String props;

        Plugin(String cls, String props) {
            this.cls = cls;
            this.props = props;
        }
    }

    private class Model
        extends AbstractTableModel {

        /**
         * The rows in display order; a null cls or props means the cell is unset.
         */
        private List<Plugin> values;

        private Model() {
            values = new LinkedList<Plugin>();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int col) {
            if (col == CLASS)
                return _loc.get("plugin-class");
            return _loc.get("plugin-props");
        }

        public int getRowCount() {
            return values.size();
        }

        public Plugin removeRow(int row) {
            if (row < 0 || row >= values.size())
                return null;
            Plugin p = values.remove(row);
            fireTableRowsDeleted(row, row);
            // Removing a row changes the setting string, so listeners are told; adding a blank row
            // does not.
            fireActionEvent();
            return p;
        }

        public void addRow(String cls, String props) {
            values.add(new Plugin(cls, props));
            fireTableRowsInserted(values.size() - 1, values.size() - 1);
        }

        public boolean isCellEditable(int row, int col) {
            // All cells are editable; the Table decides which editor applies.
            return true;
        }

        public Object getValueAt(int row, int col) {
            Plugin plugin = values.get(row);
            if (CLASS == col)
                return plugin.cls;
            return plugin.props;
        }

        public void setValueAt(Object val, int row, int col) {
            Plugin plugin = values.get(row);
            // Stores each value as its toString form, or null; the change then goes to listeners
            // with the new getString().
            if (CLASS == col)
                plugin.cls = ((val == null) ? null : val.toString());
            else
                plugin.props = ((val == null) ? null : val.toString());
            fireTableCellUpdated(row, col);
            fireActionEvent();
        }
    }

    static class PropertiesEditor
        extends DefaultCellEditor {

        String value;
        JButton button;
        Class bean;
        final PluginComponent component;

        /**
         * Swaps the text field for a button, so a single click on a properties cell opens the bean
         * dialog instead of inline typing.
         */
        public PropertiesEditor(final PluginComponent component) {
            super(new JTextField());
            this.component = component;
            button = new JButton();
            button.setForeground(component._table.getForeground());
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setFont(component._table.getFont());
            editorComponent = button;
            setClickCountToStart(1);

            // The dialog edits the properties against the row's resolved class. Stopping editing
            // right away makes the table read the new value through getCellEditorValue and store
            // it with setValueAt.
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    value = BeanComponent.configureDialog(
                        component.getParent(), _loc.get("plugin-title"), bean, value);
                    PropertiesEditor.super.fireEditingStopped();
                }
            });
        }

        public Object getCellEditorValue() {
            return value;
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int col) {
            ((JButton) editorComponent).setText((value == null) ? null : value.toString());
            this.value = (String) value;
            // The bean class comes from the class column of the same row, resolved when editing
            // starts.
            bean = component.unalias(table.getValueAt(row, CLASS).toString());
            return editorComponent;
        }
    }

    private static class Table
        extends JTable {

        private final PluginComponent component;

        Table(PluginComponent component, Model model) {
            super(model);
            this.component = component;
        }

        public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
            // Non-properties columns render normally.
            if (col != PROPS)
                return super.prepareRenderer(renderer, row, col);

            Plugin plugin = component._model.values.get(row);
            if (!IdeUtils.isEmpty(plugin.props)) {
                Component c = super.prepareRenderer(renderer, row, col);
                if (component._single && c instanceof JComponent)
                    ((JComponent) c).setBorder(_singleBorder);
                return c;
            }

            // Empty properties show the localized placeholder instead. Selection and focus are
            // worked out here, since the renderer is called directly rather than through JTable's
            // prepareRenderer.
            boolean selected = isCellSelected(row, col);
            boolean rowFocus = getSelectionModel().getAnchorSelectionIndex() == row;
            boolean colFocus = getColumnModel().getSelectionModel()
                .getAnchorSelectionIndex() == col;
            boolean focus = rowFocus && colFocus && hasFocus();
            Component c = renderer.getTableCellRendererComponent(this, _none,
                selected, focus, row, col);
            if (component._single && c instanceof JComponent)
                ((JComponent) c).setBorder(_singleBorder);
            return c;
        }

        /**
         * Every class cell shares one renderer, so its text color is reset for each row: red when
         * the class cannot be resolved and green otherwise.
         */
        public TableCellRenderer getCellRenderer(int row, int col) {
            if (col == PROPS)
                return super.getCellRenderer(row, col);

            Plugin plugin = component._model.values.get(row);
            JTextComponent text = (JTextComponent)
                component._renderer.getEditor().getEditorComponent();
            if (component.unalias(plugin.cls) == null)
                text.setForeground(IdeConstants.INVALID_COLOR);
            else
                text.setForeground(IdeConstants.VALID_COLOR);

            return component._renderer;
        }

        public Component prepareEditor(TableCellEditor editor, int row, int col) {
            Component c = super.prepareEditor(editor, row, col);
            if (col == PROPS && component._single && c instanceof JComponent)
                ((JComponent) c).setBorder(_singleBorder);
            return c;
        }

        public TableCellEditor getCellEditor(int row, int col) {
            Plugin plugin = component._model.values.get(row);
            // The properties dialog needs a resolvable class; without one, the cell falls back to
            // JTable's default text editor.
            if (col == PROPS) {
                if (component.unalias(plugin.cls) == null)
                    return super.getCellEditor(row, col);
                return component._propertiesEditor;
            }
            return component._classEditor;
        }
    }
}
