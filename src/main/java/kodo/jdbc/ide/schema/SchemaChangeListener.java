/*
 * Declares callbacks for a schema, table or column being added to or removed from a schema group,
 * each receiving the affected object.
 */
package kodo.jdbc.ide.schema;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.Table;

/**
 * <p>Listener interface for changes in the schema.</p>
 *
 */
public interface SchemaChangeListener {

    public void schemaAdded(Schema schema);

    public void schemaRemoved(Schema schema);

    public void tableAdded(Table table);

    public void tableRemoved(Table table);

    public void columnAdded(Column column);

    public void columnRemoved(Column column);
}
