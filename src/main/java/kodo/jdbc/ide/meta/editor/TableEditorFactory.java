/*
 * Creates table editors from ids of the form prefix plus table name. Each name is resolved against
 * the repository's current schema group when an editor is requested.
 */
package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

/**
 * Factory for table editors.
 */
public class TableEditorFactory
    implements EditorFactory
{
    public static final String FACTORY_ID = "TABLE$";

    /**
     * The editor id uses the table name.
     */
    static final String ID_PREFIX = "$TAB$";

    private IdeMappingRepository _repos;

    public TableEditorFactory(IdeMappingRepository repos)
    {
        _repos = repos;
    }

    public String getId()
    {
        return FACTORY_ID;
    }

    public Editor getEditor(EditingPane editor, String editorId)
    {
        if ((editorId == null) || !editorId.startsWith(ID_PREFIX))
            return null;

        SchemaGroup group = _repos.getSchemaGroup();
        // For the id "$TAB$T1", the lookup name is "T1". If no such table is found, null is
        // returned instead of an editor.
        Table table = group.findTable(editorId.substring(ID_PREFIX.length()));
        if (table == null)
            return null;

        return new TableEditor(table, this);
    }

    IdeMappingRepository getRepository()
    {
        return _repos;
    }

    public static String getEditorId(String table)
    {
        // Inverse of the prefix stripping in getEditor; the result is also the id a TableEditor
        // reports for that table.
        return ID_PREFIX + table;
    }
}
