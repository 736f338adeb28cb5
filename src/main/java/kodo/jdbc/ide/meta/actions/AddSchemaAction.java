/*
 * Prompts for a name and adds either a new schema to a schema group or a new table to a selected
 * schema. Both doAction overloads go through doAddition, whose boolean flag picks the message
 * text, the icon and the target type. The per-selection form is enabled only when exactly one
 * Schema is selected, while the root form is always enabled.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;
import com.belridex.ide.util.IconManager;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import kodo.jdbc.ide.meta.explorer.SchemaAction;
import kodo.jdbc.ide.meta.explorer.SchemaRootAction;
import kodo.jdbc.ide.schema.SchemaSelect;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

public class AddSchemaAction
    implements SchemaAction, SchemaRootAction {

    private static final Localizer _loc = Localizer.forPackage
        (AddSchemaAction.class);

    public String getLabel() {
        return _loc.get("addschema-label");
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns false for a null, empty or multi-item selection and for a single non-Schema item, so
     * doAction can treat selected[0] as a Schema.
     */
    public boolean isEnabled(Object[] selected, SchemaGroup group) {
        if (selected == null || selected.length != 1)
            return false;
        if (!(selected[0] instanceof Schema))
            return false;
        return true;
    }

    public void doAction(Object[] selected, SchemaGroup group) {
        // The flag false means a table is added to the selected schema.
        doAddition(false, selected[0]);
    }

    public void doAction(SchemaGroup group) {
        doAddition(true, group);
    }

    /**
     * When schemaGroup is true, selected must be a SchemaGroup and a schema is added; when false,
     * selected must be a Schema and a table is added.
     */
    private void doAddition(boolean schemaGroup, Object selected) {
        // Icons are looked up relative to SchemaSelect.
        IconManager icons = IconManager.forClass(SchemaSelect.class);
        String sub = schemaGroup ? _loc.get("addschema-schema")
            : _loc.get("addschema-table");
        Icon icon = icons.getIcon(schemaGroup ? "schema.gif" : "table.gif");

        String name = (String) JOptionPane.showInputDialog
            (Ide.getManager().getFrame(),
                _loc.get("addschema-msg", sub),
                _loc.get("addschema-title", sub),
                JOptionPane.QUESTION_MESSAGE, icon, null, null);
        // showInputDialog returns null on cancel, and nothing is added then; an empty string is
        // not null and is passed on.
        if (name == null)
            return;

        if (schemaGroup)
            ((SchemaGroup) selected).addSchema(name);
        else
            ((Schema) selected).addTable(name);
    }
}
