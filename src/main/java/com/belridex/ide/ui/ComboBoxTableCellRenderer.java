package com.belridex.ide.ui;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a table cell as a combo box showing the cell value as its
 * selected item.
 */
public class ComboBoxTableCellRenderer
    extends JComboBox
    implements TableCellRenderer
{
    private final boolean _highlight;

    public ComboBoxTableCellRenderer (String[] items)
    {
        this (items, false, false);
    }

    /**
     * @param editable whether the box is editable, so that values not among
     * the items show as text
     * @param highlight whether selected cells take the table's selection
     * background
     */
    public ComboBoxTableCellRenderer (String[] items, boolean editable,
        boolean highlight)
    {
        super (items);
        setEditable (editable);
        _highlight = highlight;
    }

    public Component getTableCellRendererComponent (JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
        setSelectedItem (value);
        // Without highlight, the background is left unchanged whatever the selection.
        if (_highlight)
        {
            // An editable box shows its text through the editor component, so that component takes
            // the background.
            Component c = isEditable () ? getEditor ().getEditorComponent ()
                : this;
            c.setBackground (isSelected ? table.getSelectionBackground ()
                : table.getBackground ());
        }
        // One box is returned for every cell, so each call must set all the state it shows.
        return this;
    }
}
