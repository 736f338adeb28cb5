/*
 * remember inserts a value that is not in the model at the top of the list when editing starts,
 * and records it in toRemove. forget removes that value when editing is cancelled or its value is
 * read.
 */
package com.belridex.ide.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTree;

/**
 * A combo box cell editor that temporarily adds the edited value to the
 * combo box model when it is missing, and removes it again once editing
 * ends.
 */
public class RetainComboBoxEditor
    extends DefaultCellEditor {

    private DefaultComboBoxModel model;
    /**
     * The value that remember inserted, or null when the value already existed or was null, so
     * forget never removes entries that were there before.
     */
    private Object toRemove;

    public RetainComboBoxEditor(JComboBox box) {
        super(box);
        model = (DefaultComboBoxModel) box.getModel();
    }

    private void forget() {
        if (toRemove != null) {
            int index = model.getIndexOf(toRemove);
            if (index >= 0 && index >= model.getSize()) {
            }
            Object value = toRemove;
            toRemove = null;
            JComboBox box = (JComboBox) editorComponent;
            // The editor's own listener is detached while the element is removed, since a
            // selection change would otherwise reach it and stop editing. The finally block
            // reattaches it even if the removal fails.
            box.removeActionListener(delegate);
            try {
                model.removeElement(value);
            } finally {
                box.addActionListener(delegate);
            }
        }
    }

    private void remember(Object value) {
        toRemove = null;
        if (value == null)
            return;
        if (model.getIndexOf(value) < 0) {
            model.insertElementAt(value, 0);
            toRemove = value;
        }
    }

    public void cancelCellEditing() {
        super.cancelCellEditing();
        forget();
    }

    public Object getCellEditorValue() {
        // The value is read before forget, because removing the inserted entry can change the
        // combo box selection.
        Object val = super.getCellEditorValue();
        forget();
        return val;
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value,
        boolean isSelected, boolean expanded, boolean leaf, int row) {
        remember(value);
        return super.getTreeCellEditorComponent(tree, value, isSelected,
            expanded, leaf, row);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int col) {
        remember(value);
        return super.getTableCellEditorComponent(table, value, isSelected,
            row, col);
    }
}
