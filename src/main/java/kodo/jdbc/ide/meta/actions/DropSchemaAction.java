/*
 * Removes one selected schema, table or column after the user confirms. The object's type decides
 * which owner removes it: the group for a schema, the table's schema for a table, and the column's
 * table for a column.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;

import javax.swing.JOptionPane;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.SchemaAction;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

public class DropSchemaAction implements SchemaAction {

    private static final Localizer _loc = Localizer.forPackage
        (DropSchemaAction.class);

    private MetaDataIde _ide;

    public DropSchemaAction(MetaDataIde ide) {
        _ide = ide;
    }

    public String getLabel() {
        return _loc.get("dropschema-label");
    }


    public boolean isEnabled(Object[] objects, SchemaGroup group) {
        if (objects == null || objects.length != 1)
            return false;
        return true;
    }

    public void doAction(Object[] objects, SchemaGroup group) {
        // Repeats the single-selection check from isEnabled and returns quietly for any other
        // size.
        if (objects.length != 1)
            return;

        // showConfirmDialog returns 0 only for yes; no, cancel or closing the dialog leaves
        // everything unchanged.
        if (0 != JOptionPane.showConfirmDialog(Ide.getManager().getFrame(),
                _loc.get("dropschema-verify", objects[0])))
            return;

        Object obj = objects[0];
        // Other object types get through the confirmation, but nothing is removed.
        if (obj instanceof Schema) {
            group.removeSchema((Schema) obj);
        } else if (obj instanceof Table) {
            ((Table) obj).getSchema().removeTable((Table) obj);
        } else if (obj instanceof Column) {
            ((Column) obj).getTable().removeColumn((Column) obj);
        }
    }
}
