/*
 * Extends a schema group so that adding or removing a schema, table or column is reported to
 * registered SchemaChangeListener objects. Factory overrides give the group event-aware schema,
 * table and column subclasses, and the schema and table subclasses reach back to this group's
 * shared listener set to fire their own callbacks. Each mutator calls the superclass first and
 * notifies only when that call reports success, so listeners see a change only after it has taken
 * effect.
 */
package kodo.jdbc.ide.schema;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

/**
 * <p>Specialized {@link SchemaGroup} that dispatches events about changes
 * to its constituents.</p>
 *
 */
public class EventSchemaGroup
    extends SchemaGroup {

    /**
     * Listeners shared by the group and its nested schemas and tables; as a HashSet it ignores a
     * listener added twice and gives no fixed notification order.
     */
    private Collection _listeners = new HashSet();

    /**
     * Unregister the given listener.
     */
    public void removeSchemaListener(SchemaChangeListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Add the given listener to the notification set.
     */
    public void addSchemaListener(SchemaChangeListener listener) {
        _listeners.add(listener);
    }

    public Schema addSchema(String name) {
        Schema schema = super.addSchema(name);
        // A null result from the superclass means nothing was added, so no event fires.
        if (schema == null)
            return null;

        Iterator i = _listeners.iterator();
        while (i.hasNext())
            ((SchemaChangeListener) i.next()).schemaAdded(schema);
        return schema;
    }

    public boolean removeSchema(Schema schema) {
        boolean removed = super.removeSchema(schema);
        // Listeners are told only when the schema was actually removed.
        if (removed) {
            Iterator i = _listeners.iterator();
            while (i.hasNext())
                ((SchemaChangeListener) i.next()).schemaRemoved(schema);
        }
        return removed;
    }

    protected Schema newSchema(String name) {
        return new EventSchema(name);
    }

    protected Table newTable(String name, Schema schema) {
        return new EventTable(this, name, schema);
    }

    protected Column newColumn(String name, Table table) {
        return new EventColumn(name, table);
    }

    protected class EventSchema
        extends Schema {

        EventSchema(String name) {
            // EventSchemaGroup.this ties the schema to the enclosing group, whose listener set
            // addTable and removeTable notify.
            super(name, EventSchemaGroup.this);
        }

        public Table addTable(String name) {
            Table table = super.addTable(name);
            if (table == null)
                return null;
            Iterator i = EventSchemaGroup.this._listeners.iterator();
            while (i.hasNext())
                ((SchemaChangeListener) i.next()).tableAdded(table);
            return table;
        }

        public boolean removeTable(Table tab) {
            boolean removed = super.removeTable(tab);
            if (removed) {
                Iterator i = EventSchemaGroup.this._listeners.iterator();
                while (i.hasNext())
                    ((SchemaChangeListener) i.next()).tableRemoved(tab);
            }
            return removed;
        }
    }

    private static class EventTable
        extends Table {

        /**
         * Being a static class, the table keeps this explicit group reference to reach the
         * listener set.
         */
        private final EventSchemaGroup group;

        EventTable(EventSchemaGroup group, String name, Schema schema) {
            super(name, schema);
            this.group = group;
        }

        public Column addColumn(String name) {
            Column col = super.addColumn(name);
            if (col == null)
                return null;

            Iterator i = group._listeners.iterator();
            while (i.hasNext())
                ((SchemaChangeListener) i.next()).columnAdded(col);
            return col;
        }

        public boolean removeColumn(Column col) {
            boolean removed = super.removeColumn(col);
            if (removed) {
                Iterator i = group._listeners.iterator();
                while (i.hasNext())
                    ((SchemaChangeListener) i.next()).columnRemoved(col);
            }
            return removed;
        }
    }

    /**
     * Adds no behaviour of its own; a column's addition and removal are reported by its owning
     * table.
     */
    private class EventColumn
        extends Column {

        EventColumn(String name, Table table) {
            super(name, table);
        }
    }
}
