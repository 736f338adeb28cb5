/*
 * Builds a Swing panel for editing the vendor, key and value entries held in an Extensions object.
 * Predefined "kodo" keys are read from localized strings named by the prefix; each waits in a
 * combo box until moved into the table, where its vendor and key are fixed and only its value is
 * editable. The first call to getComponent or getTableModel runs init, which builds the widgets
 * and loads the existing extensions into Model, skipping excluded kodo keys. setValues replaces
 * every entry in the Extensions with the table rows and clears the dirty flag. KodoModel gives a
 * two-column view of only the kodo rows.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import kodo.meta.Extensions;
import kodo.meta.ExtensionsImpl;

import serp.util.Localizer;
import serp.util.Strings;

public class ExtensionsComponent
    implements ActionListener, ListSelectionListener, ItemListener,
        Validator, Dirty {

    /**
     * Supplies the labels and also the comma-separated lists keyed by the prefix.
     */
    private static final Localizer _loc = Localizer.forPackage
        (ExtensionsComponent.class);

    /**
     * Vendor whose keys can match predefined entries; Model reports it as the vendor of every
     * predefined row, and KodoModel shows only its rows.
     */
    public static final String KODO = "kodo";

    /**
     * Column indexes shared by Model, KodoModel and setValues; KodoModel adds one to its own
     * column index to skip the vendor column.
     */
    private static final int VENDOR_COL = 0;
    private static final int KEY_COL = 1;
    private static final int VALUE_COL = 2;

    /**
     * Backs the Dirty methods; it is handed the model only at the end of init.
     */
    private DirtyAdapter _dirty;
    private JPanel _panel;
    private JTable _table;
    private JComboBox _select;
    private JTextArea _desc;
    private JButton _moveTo;
    private JButton _add;
    private JButton _remove;
    /**
     * Start of every localizer key read here, e.g. "field-ext-" in main gives "field-ext-defs" and
     * "field-ext-excludes".
     */
    private final String _prefix;
    /**
     * Kodo keys that initializeModel skips, so they get no row; because setValues clears the
     * Extensions first, they are absent from it afterwards.
     */
    private Set _excludes;
    private Extensions _ext;
    /**
     * Stays null until init runs, so getComponent or getTableModel must be called before setValues
     * or doValidation.
     */
    private Model _model;

    /**
     * Only stores the arguments and reads the excludes; no widgets are built until init.
     */
    public ExtensionsComponent(Extensions exts, String prefix) {
        _ext = exts;
        _prefix = prefix;
        _dirty = new DirtyAdapter(this);
        _excludes = findExcludes();
    }

    /**
     * Grid: row 0 holds label, combo box and move button; the description spans rows 1 to 3; row 4
     * holds the table label; the table spans rows 5 to 8 with add and remove beside it in column
     * 6.
     */
    private void init() {
        _panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(3, 10, 3, 10);
        gbc.fill = GridBagConstraints.NONE;

        // The same list goes to the combo box and to initializeModel, so predefines already
        // present in the Extensions can be found and taken out of the combo box.
        List pres = getCleanPredefines();
        _select = new JComboBox(pres.toArray());
        _select.addItemListener(this);
        JLabel label = new JLabel(_loc.get("extensions-predefined"));
        label.setLabelFor(_select);
        label.setFont(FontFactory.boldBig());
        _panel.add(label, gbc);

        gbc.gridx++;
        gbc.weightx = .4;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(_select, gbc);

        // Moves to column 2, right of the combo box.
        gbc.gridx += gbc.gridwidth;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        _moveTo = new JButton(_loc.get("extensions-select"));
        _moveTo.addActionListener(this);
        _panel.add(_moveTo, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = .3;
        gbc.gridheight = 3;
        gbc.gridwidth = 7;
        gbc.fill = GridBagConstraints.BOTH;
        _desc = new JTextArea();
        _desc.setEditable(false);
        _desc.setFont(FontFactory.boldBig());
        _desc.setLineWrap(true);
        _desc.setWrapStyleWord(true);
		JScrollPane scroll = new JScrollPane(_desc, 
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createTitledBorder(IdeConstants.DESC));
        _panel.add(scroll, gbc);
        
        // Built only after _select exists, because initializeModel removes matched items from it.
        _model = new Model(this);
        initializeModel(pres);

        gbc.gridx = 0;
        // The description starts at row 1 and is three rows high, so this row is 1 + 3 = 4.
        gbc.gridy += gbc.gridheight;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        label = new JLabel(_loc.get("extensions-exts"));
        _panel.add(label, gbc);

        gbc.gridy += gbc.gridheight;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridheight = 4;
        gbc.gridwidth = 6;
        gbc.fill = GridBagConstraints.BOTH;
        _table = new JTable(_model);
        _table.getSelectionModel().addListSelectionListener(this);
        IdeUtils.setTableScroll(_table, 3);
		scroll = new JScrollPane(_table,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        _panel.add(scroll, gbc);

        // Column 6 is right of the six-wide table; add goes in row 5 and remove in row 6.
        gbc.gridx += gbc.gridwidth;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _add = new JButton(IdeConstants.ADD);
        _add.addActionListener(this);
        _panel.add(_add, gbc);
        gbc.gridy++;
        _remove = new JButton(IdeConstants.REMOVE);
        _remove.addActionListener(this);
        _panel.add(_remove, gbc);

        // Sets the move button and description for the combo box's first selection; the event
        // argument is not read.
        itemStateChanged(null);
        _dirty.manage(_model);
    }

    /**
     * Walks every vendor and key; a kodo key in the excludes is skipped, a kodo key equal to a
     * predefine's key sets that predefine's value and moves it from the combo box into the table,
     * and every other entry becomes a user row. The loop does not stop at the first match, so each
     * predefine sharing the key is moved.
     */
    private void initializeModel(List pres) {
        String[] vendors = _ext.getExtensionVendors();
        for (int i = 0; i < vendors.length; i++) {
            String[] keys = _ext.getExtensionKeys(vendors[i]);
            for (int j = 0; j < keys.length; j++) {
                boolean added = false;
                String value = _ext.getStringExtension(vendors[i], keys[j]);

                if (KODO.equals(vendors[i])) {
                    // continue also skips the addRow below, so an excluded key gets no row at all.
                    if (_excludes.contains(keys[j]))
                        continue;
                    Iterator it = pres.iterator();
                    while (it.hasNext()) {
                        Predefined pre = (Predefined) it.next();
                        if (keys[j].equals(pre.getKey())) {
                            pre.setValue(value);
                            _select.removeItem(pre);
                            _model.add(pre);
                            added = true;
                        }
                    }
                }
                // Entries of other vendors and unmatched kodo keys become fully editable user
                // rows; key is non-null here, so Model.addRow does not validate.
                if (!added)
                    _model.addRow(vendors[i], keys[j], value);
            }
        }
    }

    /**
     * Writes back only what the table holds, so rows the user removed and excluded keys are gone
     * from the Extensions after this call.
     */
    public void setValues() {
        // remove all first to clear out the removed defaults
        clearExtensions(_ext);

        synchronized (_model) {
            int rows = _model.getRowCount();
            // Reading through getValueAt makes predefined rows report vendor KODO and their own
            // key.
            for (int i = 0; i < rows; i++)
                _ext.addExtension((String) _model.getValueAt(i, VENDOR_COL),
                    (String) _model.getValueAt(i, KEY_COL),
                    (String) _model.getValueAt(i, VALUE_COL));
        }

        _dirty.setDirty(false);
    }

    public void setDirty(boolean dirty) {
        _dirty.setDirty(dirty);
    }

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener) {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener) {
        _dirty.removeDirtyListener(listener);
    }

    /**
     * Focuses the table and throws when any table cell is null or blank.
     */
    public void doValidation() {
        if (!_model.doValidation()) {
            _table.requestFocus();
            throw new ValidationException(_loc.get("extensions-validation-table"));
        }
    }

    /**
     * The first call builds the panel; later calls return the same one.
     */
    public JComponent getComponent() {
        if (_panel == null)
            init();
        return _panel;
    }

    public TableModel getTableModel() {
        if (_panel == null)
            init();
        return _model;
    }

    /**
     * Returns a new view on each call; it reads the live Model, so it always shows the current
     * rows.
     */
    public TableModel getKodoModel() {
        return new KodoModel(this, getTableModel());
    }

    /**
     * Splits the localized "<prefix>excludes" string on commas into a set of keys.
     */
    private Set findExcludes() {
        Set all = new HashSet();
        String[] excludes = Strings.split(_loc.get(_prefix + "excludes"),
            ",", 0);
        for (int i = 0; i < excludes.length; i++)
            all.add(excludes[i]);
        return all;
    }

    /**
     * Creates new Predefined objects on each call, one per name in "<prefix>defs", each described
     * by "<prefix><name>-desc"; with prefix "field-ext-" and name "version" the description key is
     * "field-ext-version-desc".
     */
    private List getCleanPredefines() {
        List pres = new LinkedList();
        String[] defs = Strings.split(_loc.get(_prefix + "defs"), ",", 0);
        for (int i = 0; i < defs.length; i++)
            pres.add(new Predefined(defs[i], _loc.get(_prefix + defs[i]
            + "-desc")));
        return pres;
    }

    /**
     * The source is compared with each button in turn, and at most one of them can match.
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (_moveTo == src)
            moveToPressed();
        if (_add == src)
            addPressed();
        if (_remove == src)
            removePressed();
    }

    /**
     * No blank row is added while any existing cell is empty; Model.addRow repeats this check for
     * key-less rows.
     */
    private void addPressed() {
        if (!_model.doValidation())
            return;
        _model.addRow();
    }

    /**
     * The anchor index is -1 when nothing is selected; a removed predefine goes back into the
     * combo box with its value kept, while a removed user row is discarded.
     */
    private void removePressed() {
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        if (row < 0)
            return;

        Object o = _model.removeRow(row);
        if (o instanceof Predefined)
            _select.addItem(o);
    }

    /**
     * The moved predefine keeps whatever value it last had, which is null for one never loaded, so
     * validation fails until a value is typed.
     */
    private void moveToPressed() {
        if (_select.getSelectedIndex() < 0)
            return;

        Predefined pre = (Predefined) _select.getSelectedItem();
        _select.removeItem(pre);
        _model.add(pre);
    }

    /**
     * The caret is set to 0 so a long description is shown from its start.
     */
    public void itemStateChanged(ItemEvent ie) {
        Predefined pre = (Predefined) _select.getSelectedItem();
        if (pre == null) {
            _moveTo.setEnabled(false);
            _desc.setText("");
        } else {
            _moveTo.setEnabled(true);
            _desc.setText(pre.getDesc());
        }
        _desc.setCaretPosition(0);
    }

    /**
     * Remove is enabled only while the table has an anchor row.
     */
    public void valueChanged(ListSelectionEvent lse) {
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        _remove.setEnabled(row >= 0);
    }

    /**
     * Gets each vendor's keys as an array first, then removes the entries one by one.
     */
    public static void clearExtensions(Extensions ext) {
        String[] vendors = ext.getExtensionVendors();
        for (int i = 0; i < vendors.length; i++) {
            String[] keys = ext.getExtensionKeys(vendors[i]);
            for (int j = 0; j < keys.length; j++)
                ext.removeExtension(vendors[i], keys[j]);
        }
    }

    /**
     * Shows the panel in a dialog whose one button only closes it; the values are not written to
     * the Extensions here, which needs a separate call to setValues.
     */
    public void setFromDialog(String msg, JComponent owner) {
        String option = _loc.get("extensions-option");
        JOptionPane pane = new JOptionPane(getComponent(),
            JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        pane.setOptions(new Object[]{ option });
        pane.createDialog(owner, msg).show();
    }

    /**
     * Demo: loads sample kodo and other-vendor entries and shows the panel with prefix
     * "field-ext-".
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        ExtensionsImpl ext = new ExtensionsImpl();
        ext.addExtension(KODO, "inverse-owner", "monkey");
        ext.addExtension(KODO, "version", "dog");
        ext.addExtension(KODO, "ind", "cat");
        ext.addExtension("bea", "lock", "mouse");
        ext.addExtension("bea", "date", "rat");
        ExtensionsComponent ec = new ExtensionsComponent(ext, "field-ext-");
        JComponent c = ec.getComponent();
        c.setPreferredSize(new Dimension(500, 500));
        frame.setContentPane(c);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.show();
    }

    /**
     * Read-only key and value view of the kodo rows; AbstractTableModel's defaults make no cell
     * editable, and no change events are fired here.
     */
    private static class KodoModel extends AbstractTableModel {
        private TableModel _del;
        private final ExtensionsComponent owner;

        public KodoModel(ExtensionsComponent owner, TableModel del) {
            this.owner = owner;
            _del = del;
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int col) {
            return _del.getColumnName(col + 1);
        }

        private boolean isKodoRow(int delegateRow) {
            return KODO.equals(_del.getValueAt(delegateRow, VENDOR_COL));
        }

        /**
         * Rescans the whole delegate on every call, so the cost grows with the number of rows.
         */
        public int getRowCount() {
            int count = 0;
            for (int i = 0; i < _del.getRowCount(); i++) {
                if (isKodoRow(i))
                    count++;
            }
            return count;
        }

        /**
         * Maps a view row to the matching kodo row of the delegate: with delegate vendors [kodo,
         * bea, kodo], view row 1 is delegate row 2. A row past the kodo count throws.
         */
        public Object getValueAt(int row, int col) {
            int viewRow = 0;
            for (int i = 0; i < _del.getRowCount(); i++) {
                if (isKodoRow(i)) {
                    if (row == viewRow)
                        return _del.getValueAt(i, col + 1);
                    viewRow++;
                }
            }
            throw new IllegalStateException("(" + row + "," + col + ")");

        }
    }

    /**
     * Holds the predefined rows first, as Predefined objects, then the user rows, each a
     * three-element list of vendor, key and value; a row r below _defined.size() is predefined,
     * and any other is user row r - _defined.size().
     */
    private static class Model extends AbstractTableModel {

        private List _defined;
        private List _user;
        private final ExtensionsComponent owner;

        private Model(ExtensionsComponent owner) {
            this.owner = owner;
            _defined = new LinkedList();
            _user = new LinkedList();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int col) {
            switch (col) {
                case VENDOR_COL:
                    return _loc.get("extensions-vendor");
                case KEY_COL:
                    return _loc.get("extensions-key");
                case VALUE_COL:
                    return _loc.get("extensions-value");
            }
            throw new IllegalArgumentException();
        }

        public int getRowCount() {
            return _defined.size() + _user.size();
        }

        /**
         * Fails when any predefined value, or any user cell, is null or blank after trimming.
         */
        public boolean doValidation() {
            for (Iterator i = _defined.iterator(); i.hasNext();) {
                Object val = ((Predefined) i.next()).getValue();
                if (val == null || "".equals(val.toString().trim()))
                    return false;
            }
            for (Iterator i = _user.iterator(); i.hasNext();) {
                List data = (List) i.next();
                for (Iterator j = data.iterator(); j.hasNext();) {
                    Object val = j.next();
                    if (val == null || "".equals(val.toString().trim()))
                        return false;
                }
            }
            return true;
        }

        /**
         * With two predefined rows, row 3 gives offset 1, the second user row; the caller gets
         * back a Predefined or a List, which removePressed uses to return predefines to the combo
         * box.
         */
        public Object removeRow(int row) {
            int offset = row - _defined.size();
            Object removed;
            if (offset >= 0)
                removed = _user.remove(offset);
            else
                removed = _defined.remove(row);
            fireTableRowsDeleted(row, row);
            return removed;
        }

        /**
         * owner._model is this same instance, set in init; rows loaded with a key skip validation
         * even when their value is empty.
         */
        public void addRow(String vendor, String key, String ext) {
            // no new blank row while any existing row has an empty cell
            if (key == null && !owner._model.doValidation())
                return;

            List data = new LinkedList();
            data.add(vendor);
            data.add(key);
            data.add(ext);
            _user.add(data);
            fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
        }

        public void addRow() {
            addRow(null, null, null);
        }

        /**
         * Predefined rows come before user rows, so the new row index is _defined.size() - 1 and
         * every user row moves down by one.
         */
        public void add(Predefined defined) {
            _defined.add(defined);
            fireTableRowsInserted(_defined.size() - 1, _defined.size() - 1);
        }

        /**
         * The index is read before removal so the event names the old row; nothing fires when the
         * predefine was absent.
         */
        public void remove(Predefined defined) {
            int row = _defined.indexOf(defined);
            if (_defined.remove(defined))
                fireTableRowsDeleted(row, row);
        }

        /**
         * Value is editable in every row; vendor and key only in user rows.
         */
        public boolean isCellEditable(int row, int col) {
            return (col == VALUE_COL || row >= _defined.size());
        }

        protected List getData(int row) {
            return (List) _user.get(row);
        }

        /**
         * For a predefined row, vendor and key writes are ignored but still fire an update, and
         * the value is stored through toString, so val must be non-null.
         */
        public void setValueAt(Object val, int row, int col) {
            int offset = row - _defined.size();
            if (offset >= 0) {
                getData(offset).set(col, val);
            } else {
                switch (col) {
                    case VENDOR_COL:
                    case KEY_COL:
                        break;
                    case VALUE_COL:
                        ((Predefined) _defined.get(row)).setValue(val.
                        toString());
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
            fireTableCellUpdated(row, col);
        }

        /**
         * For a predefined row, vendor is always KODO and key and value come from the Predefined.
         */
        public Object getValueAt(int row, int col) {
            int offset = row - _defined.size();
            if (offset >= 0)
                return getData(offset).get(col);
            else {
                switch (col) {
                    case VENDOR_COL:
                        return KODO;
                    case KEY_COL:
                        return ((Predefined) _defined.get(row)).getKey();
                    case VALUE_COL:
                        return ((Predefined) _defined.get(row)).getValue();
                    default:
                        throw new IllegalStateException();
                }
            }
        }
    }

    /**
     * Key and description are set once; the value is null until loaded or edited, and toString
     * returns the key so the combo box shows keys.
     */
    private static final class Predefined {

        private String _key;
        private String _val;
        private String _desc;

        Predefined(String key, String desc) {
            _key = key;
            _desc = desc;
        }

        String getKey() {
            return _key;
        }

        String getDesc() {
            return _desc;
        }

        String getValue() {
            return _val;
        }

        void setValue(String val) {
            _val = val;
        }

        public String toString() {
            return _key;
        }
    }
}
