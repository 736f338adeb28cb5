package kodo.jdbc.ide.meta;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import serp.util.Localizer;

/**
 * A component for editing a mapping value that consists of any number of key
 * reference mappings of a type in the form "Reference(table=&lt;target
 * table&gt;, pk?=&lt;source column&gt;, &lt:target column&gt;=&lt;source
 * column&gt;)".
 *
 */
public class ReferenceComponent
    implements MappingValueComponent, Dirty, ListSelectionListener
{
    private static final Localizer _loc = Localizer.forPackage
        (ReferenceComponent.class);

    /**
     * Marker shown in the source column for the row that holds the bare column attribute; such
     * cells are read-only and the row is written back without a ".<target>" suffix.
     */
    static final String PK = _loc.get ("reference-pk");


    private DirtyAdapter _dirty = new DirtyAdapter (this);

    private final String _tableAttr;
    private final String _colAttr;
    private TableSelector[] _tables;
    private ColumnSelector[] _cols;
    private String _type;

    private SLabel _tableLabel = SLabel.get (_loc, "reference-table");
    SLabel _sourceLabel = SLabel.get (_loc, "reference-source");
    SLabel _targetLabel = SLabel.get (_loc, "reference-target");
    

    // components
    private JPanel _panel;
    private JTextField _table;
    private JTable _keys;
    /**
     * Null until getComponent builds the buttons, which lets valueChanged return early when called
     * before that.
     */
    private Set _tableAware;

    // values
    private String _initialTable;
    /**
     * Keyed by target column (or PK) with the source column as value; filled by fromValues and
     * consumed once by initializeTable, so it is null after the panel is built.
     */
    private Map _initialValues;


    /**
     * Constructor. There are no table selectors.
     *
     * @param mappingType the mapping type for this component
     * @param colAttr the mapping value name for key definitions
     * @param cols the column selectors
     */
    public ReferenceComponent (String mappingType, String colAttr,
        ColumnSelector[] cols)
    {
        // No table attribute is given, so no table editor is built and toValues emits only key
        // rows.
        this (mappingType, null, colAttr, null, cols);
    }
    
    /**
     * Constructor. There are no table selectors.
     *
     * @param colAttr the mapping value name for key definitions
     * @param cols the column selectors
     */
    public ReferenceComponent (String colAttr, ColumnSelector[] cols)
    {
        this (null, null, colAttr, null, cols);
    }

    /**
     * Constructor.
     *
     * @param tableAttr the mapping value key for the target table, or null
     * for no editor
     * @param colAttr the mapping value name for key definitions
     * @param tables the table selectors
     * @param cols the column selectors
     */
    public ReferenceComponent (String tableAttr, String colAttr,
        TableSelector[] tables, ColumnSelector[] cols)
    {
        this (null, tableAttr, colAttr, tables, cols);
    }

    /**
     * Constructor.
     *
     * @param mappingType the mapping type for this component
     * @param tableAttr the mapping value key for the target table, or null
     * for no editor
     * @param colAttr the mapping value name for key definitions
     * @param tables the table selectors
     * @param cols the column selectors
     */
    public ReferenceComponent (String mappingType, String tableAttr,
        String colAttr, TableSelector[] tables, ColumnSelector[] cols)
    {
        _type = mappingType;
        _tableAttr = tableAttr;
        _colAttr = colAttr;
        _tables = tables;
        _cols = cols;
    }


    /**
     * Set the label of the table editor text box.
     */
    public void setTableLabel (SLabel label)
    {
        _tableLabel = label;
    }
    
    /**
     * Set the label for the source column.
     */
    public void setSourceLabel (SLabel label)
    {
        _sourceLabel = label;
    }

    /**
     * Set the label for the target column.
     */
    public void setTargetLabel (SLabel label)
    {
        _targetLabel = label;
    }

    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }

    /**
     * Return the value portion of a combined attribute key, or the given
     * attribute name if there is no "." character in the given key.
     */
    public static String getAttributeValue (String key)
    {
        if (key == null)
            return null;

        int index = key.indexOf ('.');
        if (index < 0)
            return key;
        return key.substring (index + 1, key.length ());
    }

    /**
     * Return the attribute portion of a combined attribute key, or the given
     * attribute name if there is no "." character in the given key.
     */
    public static String getAttributeKey (String key)
    {
        if (key == null)
            return null;

        int index = key.indexOf ('.');
        if (index < 0)
            return key;
        return key.substring (0, index);
    }


    /**
     * Return the mapping type that this component is for.
     */
    public String getMappingType ()
    {
        if (_type == null)
            throw new IllegalStateException ("MappingType = null");
        return _type;
    }

    public JComponent getComponent ()
    {
        // The panel is built once and cached; later label or selector changes have no effect after
        // the first call.
        if (_panel != null)
            return _panel;

        _panel = new JPanel (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.insets = new Insets (3, 2, 3, 3);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = gbc.NONE;

        // target table
        JButton button;
        // Without a table attribute _table stays null, which doValidation and toValues both rely
        // on to skip the table value.
        if (_tableAttr != null) {
            if (_tableLabel == null)
                throw new IllegalStateException ("TableLabel == null");

            JLabel label = new JLabel (_tableLabel.getLabel ());
            label.setToolTipText (_tableLabel.getDesc ());
            _panel.add (label, gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = gbc.HORIZONTAL;
            _table = new JTextField (_initialTable);
            _dirty.manage (_table);
            _panel.add (_table, gbc);
            gbc.weightx = 0;
            gbc.fill = gbc.NONE;

            // table selectors
            for (int i = 0; _tables != null && i < _tables.length; i++) {
                gbc.gridx++;
                button = new JButton (_tables[i].getLabel ());
                final TableSelector sel = _tables[i];
                button.addActionListener (new ActionListener ()
                    {
                        public void actionPerformed (ActionEvent ae)
                        {
                            handleTableSelector (sel);
                        }
                    });
                _panel.add (button, gbc);
            }
        }

        // key table
        gbc.gridx = 0;
        // Places the key table on the row below the table editor; with no table editor gridy stays
        // 0.
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = 4;
        gbc.gridwidth = 3;
        gbc.fill = gbc.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;

        // Two columns: source column at index 0, target column at index 1, matching the header
        // labels, fromValues and toValues.
        _keys = new JTable (new DefaultTableModel (0, 2)
            {
                public boolean isCellEditable (int row, int col)
                {
                    // Any cell holding the PK marker is locked, which in practice is the source
                    // cell of the bare-attribute row.
                    return !PK.equals (getValueAt (row, col));
                }
            });

        // add a tooltip header to describe each column
        _keys.setTableHeader (new JTableHeader (_keys.getColumnModel ())
            {
                public String getToolTipText (MouseEvent me)
                {
                    int col = columnAtPoint (me.getPoint ());
                    switch (col) {
                        case 0:
                            return _targetLabel.getDesc ();
                        case 1:
                            return _sourceLabel.getDesc ();
                        default:
                            return super.getToolTipText (me);
                    }
                }
            });
        
        _keys.getColumnModel ().getColumn (0).setHeaderValue
            (_targetLabel.getLabel ());
        _keys.getColumnModel ().getColumn (1).setHeaderValue
            (_sourceLabel.getLabel ());
        _keys.setColumnSelectionAllowed (false);
        _keys.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);

        // listener to enable/disable column selector buttons when table has
        // selection
        _keys.getSelectionModel ().addListSelectionListener (this);
        
        // Must run after the model exists and before the dirty tracker manages the table, so
        // loading initial rows does not mark the component dirty.
        initializeTable ();
        IdeUtils.setTableScroll (_keys, 3);
        JScrollPane scroll =
            new JScrollPane (_keys, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        _panel.add (scroll, gbc);

        // object to disable/enable column button/table according to selection
        _tableAware = new HashSet ();

        // right of keys
        gbc.gridx = gbc.gridwidth;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = gbc.HORIZONTAL;

        // add button
        button = new JButton (IdeConstants.ADD);
        button.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent ae)
                {
                    handleAdd ();
                }
            });
        _panel.add (button, gbc);
        gbc.gridy++;

        // remove button
        button = new JButton (IdeConstants.REMOVE);
        _tableAware.add (button);
        button.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent ae)
                {
                    handleDelete ();
                }
            });
        _panel.add (button, gbc);
        // Remove and column-selector buttons start disabled; valueChanged enables them only while
        // a row is selected.
        button.setEnabled (false);
        gbc.gridy++;

        // column selectors
        for (int i = 0; _cols != null && i < _cols.length; i++) {
            button = new JButton (_cols[i].getLabel ());
            _tableAware.add (button);
            final ColumnSelector sel = _cols[i];
            button.addActionListener (new ActionListener ()
                {
                    public void actionPerformed (ActionEvent ae)
                    {
                        handleColumnSelector (sel);
                    }
                });
            button.setEnabled (false);
            _panel.add (button, gbc);
            gbc.gridy++;
        }

        // Syncs button state now that _tableAware is populated, since no selection event has fired
        // yet.
        valueChanged (null);
        _dirty.manage (_keys);
        return _panel;
    }

    /**
     * Fill the table with the initial values.
     */
    private void initializeTable ()
    {
        if (_initialValues == null)
            return;

        DefaultTableModel model = getModel ();
        // HashMap order, so rows may appear in a different order than the values were supplied.
        for (Iterator i = _initialValues.keySet ().iterator (); i.hasNext ();) {
            Object key = i.next ();
            model.addRow (new Object[] { key, _initialValues.get (key) });
        }
        _initialValues = null;
    }

    private DefaultTableModel getModel ()
    {
        return (DefaultTableModel) _keys.getModel ();
    }

    private void handleAdd ()
    {
        getModel ().addRow (new Object[] { null, null });
    }

    private void handleDelete ()
    {
        int row = _keys.getSelectedRow ();
        if (row >= 0)
            getModel ().removeRow (row);
    }
    
    private void handleColumnSelector (final ColumnSelector sel)
    {
        // Row and column are captured now because the selector dialog runs later and may shift the
        // selection.
        final int row = _keys.getSelectedRow ();
        final int col = _keys.getSelectedColumn ();
        if (row < 0)
            return;

        SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                    // The value goes into whichever column was selected, which may be the target
                    // column as well as the source.
                    if (sel.show ())
                        getModel ().setValueAt (sel.getColumnName (), row,
                        col);
                }
            });
    }

    private void handleTableSelector (final TableSelector sel)
    {
        SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                    if (sel.show ())
                        _table.setText (sel.getTableName ());
                }
            });
    }


    public void doValidation ()
    {
        if (_table != null && IdeUtils.isEmpty (_table.getText ())) {
            _table.requestFocus ();
            throw new Validator.ValidationException (_loc.get ("reference-notable"));
        }

        if (_keys.getRowCount () == 0) {
            _keys.requestFocus ();
            throw new Validator.ValidationException (_loc.get ("reference-norows"));
        }

        // Cells are cast to String; an added row starts with null cells, which fail this check
        // until filled.
        for (int row = 0; row < _keys.getRowCount (); row++)
            if (IdeUtils.isEmpty ((String) _keys.getValueAt (row, 0))
                || IdeUtils.isEmpty ((String) _keys.getValueAt (row, 1)))
            {
                _keys.requestFocus ();
                // The reported row number is zero-based.
                throw new Validator.ValidationException (_loc.get ("reference-empty",
                    row + ""));
            }
    }


    //////////////////////////////////////////////////////////////
    // Event methods
    //////////////////////////////////////////////////////////////

    public void valueChanged (ListSelectionEvent lse)
    {
        if (_tableAware == null)
            return;

        boolean enable = _keys.getSelectedRowCount () > 0;
        for (Iterator i = _tableAware.iterator (); i.hasNext ();)
            ((Component) i.next ()).setEnabled (enable);
    }


    //////////////////////////////////////////////////////////////
    // MappingValueComponent implementation
    //////////////////////////////////////////////////////////////

    public void fromValues (MappingValue[] values)
    {
        // Reset even when values is null, so a later initializeTable yields an empty table rather
        // than stale rows.
        _initialValues = new HashMap ();
        if (values == null)
            return;

        for (int i = 0; i < values.length; i++) {
            if (!fromTable (values[i])) {
                // A key exactly equal to the column attribute is the PK row; a key
                // "<colAttr>.<target>" becomes a row for that target. Other keys are ignored.
                if (_colAttr.equals (values[i].getKey ()))
                    _initialValues.put (PK, values[i].getValue ());
                else if (_colAttr.equals (getAttributeKey
                    (values[i].getKey ())))
                    _initialValues.put (getAttributeValue
                        (values[i].getKey ()), values[i].getValue ());
            }
        }
    }

    /**
     * Keep track of the initial "table" attribute.
     */
    private boolean fromTable (MappingValue value)
    {
        if (_tableAttr == null)
            return false;

        if (_tableAttr.equals (value.getKey ())) {
            _initialTable = value.getValue ();
            return true;
        }
        return false;
    }

    public MappingValue[] toValues ()
    {
        Collection values = new LinkedList ();
        if (_table != null)
            values.add (new MappingValue (_tableAttr, _table.getText ()));

        int rows = _keys.getRowCount ();
        for (int i = 0; i < rows; i++) {
            // Null cells are written as the text "null" through string concatenation; doValidation
            // rejects such rows first.
            if (PK.equals (_keys.getValueAt (i, 0)))
                values.add (new MappingValue (_colAttr, _keys.getValueAt (i, 1)
                    + ""));
            else
                values.add (new MappingValue (_colAttr + "."
                    + _keys.getValueAt (i, 0), _keys.getValueAt (i, 1) + ""));
        }

        return (MappingValue[]) values.toArray (new MappingValue
            [values.size ()]);
    }

}
