/*
 * Opens a table editor for each selected table. The action is enabled only when the selection is
 * non-empty and every item is a Table, which lets doAction cast each item.
 */
package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.TableEditorFactory;
import kodo.jdbc.ide.meta.explorer.SchemaAction;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

public class EditTableAction implements SchemaAction {

    private static final Localizer _loc = Localizer.forPackage
        (EditTableAction.class);

    private EditingPane _editor;

    public EditTableAction(EditingPane editor) {
        _editor = editor;
    }

    public String getLabel() {
        return _loc.get("edittable-label");
    }

    public boolean isEnabled(Object[] selected, SchemaGroup group) {
        // A null or empty selection disables the action, and so does a single non-Table item among
        // many.
        if (selected == null || selected.length == 0)
            return false;
            
        for (int i = 0; i < selected.length; i++)
            if (!(selected[i] instanceof Table))
                return false;
        return true;
    }

    public void doAction(Object[] selected, SchemaGroup group) {
        // One editor is added per selected table, identified by an id derived from the table's
        // full name.
        for (int i = 0; i < selected.length; i++)
            _editor.addEditorById("TABLE$", 
                TableEditorFactory.getEditorId(((Table) selected[i]).
                    getFullName()));
    }
}
