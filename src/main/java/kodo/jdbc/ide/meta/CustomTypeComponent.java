/*
 * Swing panel for editing a custom mapping type, made of a class-name text field and a two-column
 * key/value table with Add, Remove and Insert buttons. fromValues loads MappingValue pairs into
 * the table model, toValues reads every row back as MappingValue objects, and getMappingType and
 * setMappingType read and write the text field. Button clicks go through actionPerformed, and
 * selection changes go through valueChanged, which turns Remove and Insert on only while rows are
 * selected. Add and Insert first run validateTable, which blocks the change while any row has a
 * blank key or value. The field and table are registered with one shared DirtyAdapter, and the
 * Dirty methods delegate to it.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import serp.util.Localizer;

/**
 * Component for mappings with a custom type.
 */
public class CustomTypeComponent
    implements MappingValueComponent, ActionListener, ListSelectionListener, Dirty {
    
    private static final Localizer _loc = Localizer.forPackage
        (CustomTypeComponent.class);
    
    private JPanel _panel;
    private JTextField _type;
    private JTable _table;
    private JButton _addButton;
    private JButton _insButton;
    private JButton _delButton;
    /**
     * Built with this component as its owner; it holds the dirty state and listeners that isDirty
     * and the listener methods forward to.
     */
    private DirtyAdapter _dirty = new DirtyAdapter(this);

    
    public CustomTypeComponent() {
        // A null type leaves the text field empty.
        this(null);
    }

    
    public CustomTypeComponent(String type) {
        _panel = new JPanel();
        _panel.setLayout(new GridBagLayout());
        
        // build gc and set up defaults
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.gridy = 0;
        gc.gridx = 0;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.NONE;
        
        JLabel typeLabel = new JLabel(_loc.get("custom-class"));
        typeLabel.setFont(FontFactory.boldBig());
        _type = new JTextField(type);
        _dirty.manage(_type);
        typeLabel.setLabelFor(_type);
        _panel.add(typeLabel, gc);
        gc.gridx++;
        gc.weightx = 1;
        gc.gridwidth = 3;
        gc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(_type, gc);

        gc.gridx = 0;
        // Adding two to gridy leaves grid row 1 empty between the type field and the table.
        gc.gridy += 2;
        gc.gridwidth = 4;
        gc.gridheight = 5;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        // This constructor gives the table a DefaultTableModel, and the cast in getModel relies on
        // that.
        _table = new JTable(0, 2);
        _dirty.manage(_table);
        _table.getColumnModel().getColumn(0).setHeaderValue
            (_loc.get("custom-key"));
        _table.getColumnModel().getColumn(1).setHeaderValue
            (_loc.get("custom-value"));
        _table.setColumnSelectionAllowed(false);
        _table.setRowSelectionAllowed(true);
        _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Registering here is what drives valueChanged, which in turn sets whether Remove and
        // Insert are enabled.
        _table.getSelectionModel().addListSelectionListener(this);
        IdeUtils.setTableScroll(_table, 3);
        JScrollPane scroll = new JScrollPane(_table,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        _panel.add(scroll, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        // Column 5 puts the buttons to the right of the table, which spans columns 0 to 3. gridy
        // is still 2, so Add lines up with the top of the table.
        gc.gridx = 5;
        gc.weightx = 0;
        gc.weighty = 0;
        _addButton = new JButton(IdeConstants.ADD);
        _addButton.setMnemonic('A');
        _addButton.addActionListener(this);
        _panel.add(_addButton, gc);
        gc.gridy++;
        _delButton = new JButton(IdeConstants.REMOVE);
        _delButton.setMnemonic('R');
        // Remove and Insert start disabled because the table starts with no rows and no selection.
        _delButton.setEnabled(false);
        _delButton.addActionListener(this);
        _panel.add(_delButton, gc);
        gc.gridy++;
        _insButton = new JButton(IdeConstants.INSERT);
        _insButton.setMnemonic('I');
        _insButton.setEnabled(false);
        _insButton.addActionListener(this);
        _panel.add(_insButton, gc);
    }
    
    
    /**
     * Add a row with the given settings.
     */
    private void addRow(String key, String value) {
        // No row is added while an existing row is incomplete, so at most one blank row is open
        // for editing at a time.
        if (!validateTable())
            return;

        DefaultTableModel model = getModel();
        model.addRow(new Object[] { key, value });
    }
    
    /**
     * Insert a row with the given settings.
     */
    private void insertRow(String key, String value) {
        if (!validateTable())
            return;

        // getSelectedRow gives the lowest selected index, so the new row goes above the first
        // selected row. With no selection, nothing is inserted.
        int selected = _table.getSelectedRow();
        if (selected < 0)
            return;

        DefaultTableModel model = getModel();
        model.insertRow(selected, new Object[] { key, value });
        // If row 2 was selected, the new row takes index 2 and the old row moves to 3. Selecting
        // index 2 then moves the selection onto the new blank row.
        setSelected(selected);
    }
    

    /**
     * Delete selected rows.
     */
    private void deleteRows() {
        final int[] selected = _table.getSelectedRows();
        if (selected.length == 0)
            return;

        final DefaultTableModel model = getModel();
        // The removal is queued to run later on the event thread rather than inside the button
        // handler, so the rows disappear after this method returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Indices from getSelectedRows are ascending, so rows are removed from last to
                // first. With rows {1, 3} selected, removing row 1 first would shift row 3 to
                // index 2 and delete the wrong row.
                for (int i = selected.length - 1; i >= 0; i--)
                    model.removeRow(selected[i]);
            }
        });
    }
    
    /**
     * Return model.
     */
    private DefaultTableModel getModel() {
        return (DefaultTableModel) _table.getModel();
    }

    // documentation inherited from MappingValueComponent
    public String getMappingType() {
        return _type.getText();
    }
    
    // documentation inherited from MappingValueComponent
    public void setMappingType(String type) {
        _type.setText(type);
    }
    
    // documentation inherited from MappingValueComponent
    public JComponent getComponent() {
        return _panel;
    }
    
    /**
     * Select the given row.
     */
    private boolean setSelected(int row) {
        // An out-of-range row returns false and leaves the current selection unchanged.
        if (row < 0 || row >= _table.getRowCount())
            return false;

        _table.getSelectionModel().setSelectionInterval(row, row);
        return true;
    }

    // documentation inherited from MappingValueComponent
    public void doValidation() {
        String type = _type.getText();
        // The type is rejected when it is null, empty or whitespace only.
        if (type == null || "".equals(type.trim())) {
            throw new Validator.ValidationException(_loc.get
                ("custom-validation-class", type));
        }

        if (!validateTable()) {
            throw new Validator.ValidationException(_loc.get
                ("custom-validation-table"));
        }
    }

    /**
     * Make sure all rows have both key and value.  Open the table to
     * the proper cell if there is a problem.
     */
    private boolean validateTable() {
        Object key, val;
        for (int i = 0; i < _table.getRowCount(); i++) {
            key = _table.getValueAt(i, 0);
            val = _table.getValueAt(i, 1);
            // A key or value counts as blank when it is null or trims to an empty string.
            if ((key == null || "".equals(key.toString().trim()))
                || (val == null || "".equals(val.toString().trim()))) {
                // The column to open is the key when the key is blank, otherwise the value. For
                // key "a" and value "", column 1 is opened.
                int col = 1;
                if (key == null || "".equals(key.toString().trim()))
                    col = 0;
                // The check stops at the first incomplete row, opens that cell for editing and
                // selects its row.
                _table.editCellAt(i, col);
                setSelected(i);
                return false;
            }
        }
        return true;
    }

    // documentation inherited from Dirty
    public boolean isDirty() {
        return _dirty.isDirty();
    }

    // documentation inherited from Dirty
    public void addDirtyListener(DirtyListener listener) {
        _dirty.addDirtyListener(listener);
    }

    // documentation inherited from Dirty
    public void removeDirtyListener(DirtyListener listener) {
        _dirty.removeDirtyListener(listener);
    }
    
    // documentation inherited from MappingValueComponent
    public void fromValues(MappingValue[] values) {
        // remove all rows, then add new ones
        DefaultTableModel model = getModel();
        // Row 0 is removed repeatedly until the model is empty.
        while (model.getRowCount() > 0)
            model.removeRow(0);
        
        // fromValues adds rows straight to the model, so validateTable does not run here. Each row
        // is added with its own values, which may themselves be blank, and every value is loaded.
        for (int i = 0; values != null && i < values.length; i++) 
            model.addRow(new Object[] { values[i].getKey(),
                values[i].getValue() });
    }
    
    // documentation inherited from MappingValueComponent
    public MappingValue[] toValues() {
        Collection values = new ArrayList();
        int rowCount = _table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // Every row is converted, and validateTable is not called here. Blank cells therefore
            // come through as they are.
            values.add(new MappingValue((String) _table.getValueAt(i, 0),
                (String) _table.getValueAt(i, 1)));
        }
        return (MappingValue[]) values.toArray
            (new MappingValue[values.size()]);    
    }

    // documentation inherited from ActionListener
    public void actionPerformed(ActionEvent ae) {
        // The event source is compared with each button to decide which action to run. Add and
        // Insert both start with a null key and value.
        if (_delButton.equals(ae.getSource()))
            deleteRows();
        else if (_addButton.equals(ae.getSource()))
            addRow(null, null);
        else if (_insButton.equals(ae.getSource()))
            insertRow(null, null);
    }
    
    // documentation inherited from ListSelectionListener
    public void valueChanged(ListSelectionEvent lse) {
        // Remove and Insert both act on the selection, so both are enabled only while at least one
        // row is selected.
        boolean set = _table.getSelectedRowCount() > 0;
        _insButton.setEnabled(set);
        _delButton.setEnabled(set);
    }
}
