/*
 * Wraps a SchemaGroup so its schemas, tables, columns, primary keys and foreign keys are seen
 * through forwarding subclasses. Objects coming in are unwrapped with getDelegateFilter before
 * they reach the delegate, and results going out are wrapped with getDynamicFilter. Lookups create
 * what they miss: getSchema adds an absent schema, a schema's getTable adds a table and a table's
 * getColumn adds a column. A column still of Types.OTHER takes on whatever type isCompatible is
 * asked about. Setting foreign key joins also adds an index on the local join columns, named
 * through the DBDictionary.
 */
package kodo.jdbc.ide.schema;

import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;

/**
 * Schema filter that will dynamically delegate filters to schema components
 * as necessary.
 */
public class DynamicDelegateSchemaGroup extends SchemaGroup {

    /**
     * The wrapped group; every schema operation is forwarded to it and it holds all the real
     * state.
     */
    private SchemaGroup _delegate;
    /**
     * Never read: lookups always go straight to the delegate.
     */
    private Map _schemas = new TreeMap();
    /**
     * Used only to build valid index names when foreign key joins are set.
     */
    private DBDictionary _dict;

    public DynamicDelegateSchemaGroup(SchemaGroup delegate, DBDictionary dict) {
        _delegate = delegate;
        _dict = dict;
    }

    /**
     * Replaces each element of the array returned by the delegate with its wrapper and returns
     * that same array.
     */
    public Schema[] getSchemas() {
        Schema[] schemas = _delegate.getSchemas();
        for (int i = 0; i < schemas.length; i++)
            schemas[i] = getDynamicFilter(schemas[i]);

        return schemas;
    }

    /**
     * A name the delegate does not know is added to it, so looking up a schema creates it.
     */
    public Schema getSchema(String name) {
        Schema schema = _delegate.getSchema(name);
        if (schema == null)
            return getDynamicFilter(_delegate.addSchema(name));
        else
            return getDynamicFilter(schema);
    }

    public Schema addSchema() {
        return getDynamicFilter(_delegate.addSchema());
    }

    public Schema addSchema(String name) {
        return getDynamicFilter(_delegate.addSchema(name));
    }

    /**
     * Unwraps first so the delegate receives its own schema object rather than a wrapper.
     */
    public boolean removeSchema(Schema schema) {
        return _delegate.removeSchema(getDelegateFilter(schema));
    }

    public Schema importSchema(Schema schema) {
        return getDynamicFilter(_delegate.importSchema(schema));
    }

    /**
     * Tries the delegate's own lookup first. Otherwise the name is split at the first dot:
     * "sales.orders" gives schema "sales" and table "orders", and "a.b.c" gives schema "a" and
     * table "b.c". A name without a dot uses a null schema name. The schema's getTable then adds
     * the table if it is missing.
     */
    public Table findTable(String name) {
        if (name == null)
            return null;

        Table table = _delegate.findTable(name);
        if (table != null)
            return getDynamicFilter(table);

        String schemaName = null;
        String tableName = name;

        int dotIdx = name.indexOf('.');
        if (dotIdx != -1) {
            schemaName = name.substring(0, dotIdx);
            tableName = name.substring(dotIdx + 1);
        }

        Schema schema = getSchema(schemaName);
        return getDynamicFilter(schema.getTable(tableName));
    }

    public void removeUnusedComponents() {
        _delegate.removeUnusedComponents();
    }

    public Object clone() {
        // Clones the delegate and wraps the copy with the same dictionary.
        return new DynamicDelegateSchemaGroup
            ((SchemaGroup) _delegate.clone(), _dict);
    }

    /**
     * Return the delegate to the given schema if any.
     */
    private Schema getDelegateFilter(Schema schema) {
        // Recurses so that a wrapper around a wrapper is unwrapped all the way down to the
        // underlying object.
        if (schema instanceof DynamicSchema)
            return getDelegateFilter(((DynamicSchema) schema)._delegate);
        return schema;
    }

    /**
     * Create a dynamic schema filter for the given schema.
     */
    private DynamicSchema getDynamicFilter(Schema schema) {
        // Null stays null and an existing wrapper is returned as is, so nothing is wrapped twice.
        // Wrappers are not cached, so two lookups of the same schema give different wrapper
        // objects; comparisons therefore unwrap and compare delegates.
        if (schema == null)
            return null;

        if (schema instanceof DynamicSchema)
            return (DynamicSchema) schema;
        return new DynamicSchema(schema);
    }

    /**
     * Return a reference to the delegate table.
     */
    private Table getDelegateFilter(Table table) {
        if (table instanceof DynamicTable)
            return getDelegateFilter(((DynamicTable) table)._delegate);
        return table;
    }

    /**
     * Create a lightweight filter to the given table.
     */
    private DynamicTable getDynamicFilter(Table table) {
        if (table == null)
            return null;

        if (table instanceof DynamicTable)
            return (DynamicTable) table;

        // Passes this group explicitly because DynamicTable is a static nested class.
        return new DynamicTable(this, table);
    }

    /**
     * Return the delegate for the given column.
     */
    private Column getDelegateFilter(Column column) {
        if (column instanceof DynamicColumn)
            return getDelegateFilter(((DynamicColumn) column)._delegate);
        return column;
    }

    /**
     * Return a lightweight dynamic delegate for the given column.
     */
    private DynamicColumn getDynamicFilter(Column column) {
        if (column == null)
            return null;

        if (column instanceof DynamicColumn)
            return (DynamicColumn) column;

        return new DynamicColumn(column);
    }

    /**
     * Return delegates for the given columns. If replace, a new array
     * is created and returned; if not, the given array is updated with
     * the delegates. The array is allowed to be null.
     */
    private Column[] getDelegatesFilter(Column[] cols, boolean replace) {
        if (cols == null)
            return null;

        // Every call in this class passes replace as true, so the caller's array is left holding
        // its original elements.
        Column[] delegates = cols;
        if (replace)
            delegates = new Column[cols.length];

        for (int i = 0; i < cols.length; i++)
            delegates[i] = getDelegateFilter(cols[i]);

        return delegates;
    }

    /**
     * Return dynamic delegates for the given columns. If replace, a new
     * array is created and returned; if not, the given array is updated
     * with the dynamic delegates. The array is allowed to be null.
     */
    private Column[] getDynamicsFilter(Column[] cols, boolean replace) {
        if (cols == null)
            return null;

        // With replace true, as every caller passes, the delegate's array is not overwritten with
        // wrappers.
        Column[] dynamics = cols;
        if (replace)
            dynamics = new Column[cols.length];

        for (int i = 0; i < cols.length; i++)
            dynamics[i] = getDynamicFilter(cols[i]);

        return dynamics;
    }

    /**
     * Return the delegate primary key if any.
     */
    private PrimaryKey getDelegateFilter(PrimaryKey pk) {
        if (pk instanceof DynamicPrimaryKey)
            return getDelegateFilter(((DynamicPrimaryKey) pk)._delegate);
        return pk;
    }

    /**
     * Return a lightweight dynamic delegate to the given primary key.
     */
    private DynamicPrimaryKey getDynamicFilter(PrimaryKey pk) {
        if (pk == null)
            return null;

        if (pk instanceof DynamicPrimaryKey)
            return (DynamicPrimaryKey) pk;

        return new DynamicPrimaryKey(pk);
    }

    /**
     * Return the delegate foreign key if any.
     */
    private ForeignKey getDelegateFilter(ForeignKey fk) {
        if (fk instanceof DynamicForeignKey)
            return getDelegateFilter(((DynamicForeignKey) fk)._delegate);
        return fk;
    }

    /**
     * Return a lightweight dynamic delegate to the given foreign key.
     */
    private DynamicForeignKey getDynamicFilter(ForeignKey fk) {
        if (fk == null)
            return null;

        if (fk instanceof DynamicForeignKey)
            return (DynamicForeignKey) fk;

        return new DynamicForeignKey(fk);
    }

    public boolean equals(Object o) {
        // A schema argument is unwrapped and compared with the delegate group; any other object is
        // handed to the delegate group's equals unchanged.
        if (o instanceof Schema)
            return _delegate.equals(getDelegateFilter((Schema) o));
        else
            return _delegate.equals(o);
    }

    /**
     * Inner class, so getSchemaGroup can return the enclosing wrapper group instead of the
     * delegate's group passed to the superclass constructor.
     */
    private class DynamicSchema extends Schema {

        Schema _delegate;

        DynamicSchema(Schema delegate) {
            super(delegate.getName(), delegate.getSchemaGroup());
            _delegate = delegate;
        }

        public SchemaGroup getSchemaGroup() {
            return DynamicDelegateSchemaGroup.this;
        }

        public String getName() {
            return _delegate.getName();
        }

        /**
         * Wraps each table in place in the array the delegate returned.
         */
        public Table[] getTables() {
            Table[] delegates = _delegate.getTables();
            for (int i = 0; i < delegates.length; i++)
                delegates[i] = getDynamicFilter(delegates[i]);

            return delegates;
        }

        public Table getTable(String name) {
            // A missing table is added to the delegate schema, so getTable creates tables on
            // demand.
            Table table = _delegate.getTable(name);
            if (table == null)
                table = _delegate.addTable(name);

            return getDynamicFilter(table);
        }

        public Table addTable(String name) {
            // getTable adds the table if it is missing
            return getDynamicFilter(getTable(name));
        }

        public int compareTo(Object other) {
            // Anything that is not a Schema compares as equal (0); a Schema is unwrapped before
            // the delegate compares it.
            if (!(other instanceof Schema))
                return 0;
            return _delegate.compareTo(getDelegateFilter((Schema) other));
        }

        public String toString() {
            return _delegate.toString();
        }
    }

    private static class DynamicTable extends Table {

        Table _delegate;
        /**
         * Enclosing group, used for wrapping and unwrapping because this nested class has no
         * implicit outer instance.
         */
        private final DynamicDelegateSchemaGroup group;

        DynamicTable(DynamicDelegateSchemaGroup group, Table delegate) {
            super(delegate.getName(), delegate.getSchema());
            this.group = group;
            _delegate = delegate;
        }

        public Schema getSchema() {
            return group.getDynamicFilter(_delegate.getSchema());
        }

        public String getName() {
            return _delegate.getName();
        }

        public String getFullName() {
            return _delegate.getFullName();
        }

        public Column[] getColumns() {
            // Returns a new array of wrappers; the delegate's array is not modified.
            return group.getDynamicsFilter(_delegate.getColumns(), true);
        }

        public Column[] getAutoIncrementColumns() {
            return group.getDynamicsFilter
                (_delegate.getAutoIncrementColumns(), true);
        }

        /**
         * A null name returns null without touching the delegate. A missing column is added to the
         * delegate table, and the result is wrapped.
         */
        public Column getColumn(String name) {
            if (name == null)
                return null;

            Column col = _delegate.getColumn(name);
            if (col == null)
                col = _delegate.addColumn(name);
            return group.getDynamicFilter(col);
        }

        public Column addColumn(String name) {
            // getColumn adds the column if it is missing
            return getColumn(name);
        }

        public boolean removeColumn(Column col) {
            // Unwraps the column so the delegate can find its own instance.
            return _delegate.removeColumn(group.getDelegateFilter(col));
        }

        public PrimaryKey getPrimaryKey() {
            return group.getDynamicFilter(_delegate.getPrimaryKey());
        }

        public PrimaryKey addPrimaryKey(String name) {
            return group.getDynamicFilter(_delegate.addPrimaryKey(name));
        }

        /**
         * Forwarded as is, because no argument needs unwrapping.
         */
        public boolean removePrimaryKey() {
            return _delegate.removePrimaryKey();
        }

        public ForeignKey getForeignKey(String name) {
            return group.getDynamicFilter(_delegate.getForeignKey(name));
        }

        public ForeignKey[] getForeignKeys() {
            // Wraps each foreign key in place in the array the delegate returned.
            ForeignKey[] fks = _delegate.getForeignKeys();
            for (int i = 0; i < fks.length; i++)
                fks[i] = group.getDynamicFilter(fks[i]);

            return fks;
        }

        public ForeignKey addForeignKey(String name) {
            return group.getDynamicFilter(_delegate.addForeignKey(name));
        }

        public boolean removeForeignKey(ForeignKey fk) {
            return _delegate.removeForeignKey(group.getDelegateFilter(fk));
        }

        /**
         * Indexes are passed through unwrapped, in both directions.
         */
        public Index[] getIndexes() {
            return _delegate.getIndexes();
        }

        public Index getIndex(String name) {
            return _delegate.getIndex(name);
        }

        public Index addIndex(String name) {
            return _delegate.addIndex(name);
        }

        public boolean removeIndex(Index idx) {
            return _delegate.removeIndex(idx);
        }

        public int compareTo(Object other) {
            // Only Table arguments are unwrapped; other objects go to the delegate's compareTo
            // unchanged.
            if (other != null && other instanceof Table)
                other = group.getDelegateFilter((Table) other);
            return _delegate.compareTo(other);
        }

        public String toString() {
            return _delegate.toString();
        }
    }

    /**
     * Forwards almost every property to the wrapped column. Setters therefore change the delegate,
     * and every wrapper of the same column sees the change.
     */
    private class DynamicColumn extends Column {

        Column _delegate;

        DynamicColumn(Column delegate) {
            super(delegate.getName(), delegate.getTable());
            _delegate = delegate;
        }

        public boolean isCompatible(int type, int size) {
            // a column of known type uses the delegate's check; a column
            // of unknown type takes on the requested type and size
            if (_delegate.getType() != Types.OTHER)
                return _delegate.isCompatible(type, size);

            // VARCHAR columns without a size default to 255
            if (type == Types.VARCHAR && size <= 0)
                size = 255;

            // For example, isCompatible(Types.VARCHAR, 0) on an OTHER column sets the type to
            // VARCHAR and the size to 255 and returns true. The type is no longer OTHER
            // afterwards, so later calls use the delegate's own check.
            _delegate.setType(type);
            _delegate.setSize(size);
            return true;
        }

        public Table getTable() {
            // Wraps the delegate's table so callers stay inside the wrapped view.
            return getDynamicFilter(_delegate.getTable());
        }

        public String getFullName() {
            return _delegate.getFullName();
        }

        public int getType() {
            return _delegate.getType();
        }

        public void setType(int type) {
            _delegate.setType(type);
        }

        public String getTypeName() {
            return _delegate.getTypeName();
        }

        public void setTypeName(String typeName) {
            _delegate.setTypeName(typeName);
        }

        public int getSize() {
            return _delegate.getSize();
        }

        public void setSize(int size) {
            _delegate.setSize(size);
        }

        public int getDecimalDigits() {
            return _delegate.getDecimalDigits();
        }

        public void setDecimalDigits(int size) {
            _delegate.setDecimalDigits(size);
        }

        public String getDefault() {
            return _delegate.getDefault();
        }

        public void setDefault(String def) {
            _delegate.setDefault(def);
        }

        public boolean isNotNull() {
            return _delegate.isNotNull();
        }

        public void setNotNull(boolean notNull) {
            _delegate.setNotNull(notNull);
        }

        public int getIndex() {
            return _delegate.getIndex();
        }

        public int compareTo(Object other) {
            // Unwraps a Column argument so comparing a wrapper with another wrapper, or with a
            // bare column, compares the underlying columns.
            if (other != null && other instanceof Column)
                other = getDelegateFilter((Column) other);
            return _delegate.compareTo(other);
        }

        public String toString() {
            return _delegate.toString();
        }

        public boolean equals(Object other) {
            // Unwrapping makes two wrappers of the same column, or a wrapper and its delegate,
            // compare equal as far as the delegate's equals allows.
            if (other != null && other instanceof Column)
                other = getDelegateFilter((Column) other);

            return _delegate.equals(other);
        }
    }

    private class DynamicPrimaryKey extends PrimaryKey {

        PrimaryKey _delegate;

        public DynamicPrimaryKey(PrimaryKey delegate) {
            super(delegate.getName(), delegate.getTable());
            _delegate = delegate;
        }

        public void setLogical(boolean logical) {
            // the logical flag is ignored
            return;
        }

        public Table getTable() {
            // Wraps the table kept by the superclass rather than asking the delegate.
            return getDynamicFilter(super.getTable());
        }

        public Column[] getColumns() {
            return getDynamicsFilter(_delegate.getColumns(), true);
        }

        public void setColumns(Column[] cols) {
            // Unwraps into a new array so the delegate key stores its own column objects and the
            // caller's array is unchanged.
            _delegate.setColumns(getDelegatesFilter(cols, true));
        }

        public void addColumn(Column col) {
            _delegate.addColumn(getDelegateFilter(col));
        }

        public boolean removeColumn(Column col) {
            return _delegate.removeColumn(getDelegateFilter(col));
        }

        public boolean containsColumn(Column col) {
            return _delegate.containsColumn(getDelegateFilter(col));
        }

        /**
         * Column reference bookkeeping is left entirely to the delegate key.
         */
        public void refColumns() {
            _delegate.refColumns();
        }

        public void derefColumns() {
            _delegate.derefColumns();
        }

        public boolean equals(Object other) {
            if (other != null && other instanceof PrimaryKey)
                other = getDelegateFilter((PrimaryKey) other);

            return _delegate.equals(other);
        }

        public boolean columnsMatch(Column[] pkCols) {
            // Unwraps the candidate columns so the delegate compares them against its own column
            // objects.
            return _delegate.columnsMatch(getDelegatesFilter(pkCols, true));
        }
    }

    private class DynamicForeignKey extends ForeignKey {

        private ForeignKey _delegate;

        public DynamicForeignKey(ForeignKey delegate) {
            super(delegate.getName(), delegate.getTable());
            _delegate = delegate;
        }

        public Table getTable() {
            return getDynamicFilter(super.getTable());
        }

        public void setJoins(Column[] cols, Column[] pkCols) {
            // Both arrays are unwrapped into new arrays before the delegate stores them, and the
            // index below is built from the same unwrapped columns.
            cols = getDelegatesFilter(cols, true);
            pkCols = getDelegatesFilter(pkCols, true);
            _delegate.setJoins(cols, pkCols);

            // add an index on the join columns
            if (cols != null && cols.length > 0) {
                // The index is added to the unwrapped table, so it lands in the real schema and
                // not on a throwaway wrapper.
                Table table = getDelegateFilter(_delegate.getTable());
                // The index is named after the first local column and made valid for the table by
                // the dictionary. For joins on CUST_ID and ORDER_ID, the name derives from
                // "CUST_ID" and the index covers both columns.
                String name = cols[0].getName();
                Index idx = table.addIndex(_dict.getValidIndexName
                    (name, table));
                idx.setColumns(cols);
            }
        }

        /**
         * Constant joins unwrap only the primary key columns, because the values are not columns;
         * no index is added here.
         */
        public void setConstantJoins(Object[] vals, Column[] pkCols) {
            pkCols = getDelegatesFilter(pkCols, true);
            _delegate.setConstantJoins(vals, pkCols);
        }

        public int getDeleteAction() {
            return _delegate.getDeleteAction();
        }

        public void setDeleteAction(int action) {
            _delegate.setDeleteAction(action);
        }

        public int getIndex() {
            return _delegate.getIndex();
        }

        public Column getPrimaryKeyColumn(Column local) {
            // Unwraps the local column for the lookup and wraps the matching primary key column on
            // the way out.
            return getDynamicFilter(_delegate.getPrimaryKeyColumn
                (getDelegateFilter(local)));
        }

        public Column getColumn(Column pk) {
            return getDynamicFilter(_delegate.getColumn(getDelegateFilter(pk)));
        }

        public Object getConstant(Column pk) {
            // The column is unwrapped for the lookup, and the constant is returned as the delegate
            // gives it.
            return _delegate.getConstant(getDelegateFilter(pk));
        }

        public Column[] getColumns() {
            Column[] cols = _delegate.getColumns();
            return getDynamicsFilter(cols, true);
        }

        public boolean containsColumn(Column col) {
            return _delegate.containsColumn(getDelegateFilter(col));
        }

        public boolean containsPrimaryKeyColumn(Column col) {
            return _delegate.containsPrimaryKeyColumn(getDelegateFilter(col));
        }

        public boolean containsConstantPrimaryKeyColumn(Column col) {
            return _delegate.containsConstantPrimaryKeyColumn
                (getDelegateFilter(col));
        }

        public Column[] getPrimaryKeyColumns() {
            Column[] cols = _delegate.getPrimaryKeyColumns();
            return getDynamicsFilter(cols, true);
        }

        public Column[] getConstantPrimaryKeyColumns() {
            Column[] cols = _delegate.getConstantPrimaryKeyColumns();
            return getDynamicsFilter(cols, true);
        }

        public void join(Column local, Column toPK) {
            // Both columns are unwrapped, so the delegate records joins between its own column
            // objects.
            _delegate.join(getDelegateFilter(local), getDelegateFilter(toPK));
        }

        public void joinConstant(Object val, Column toPK) {
            _delegate.joinConstant(val, getDelegateFilter(toPK));
        }

        public Table getPrimaryKeyTable() {
            // Wraps the referenced table so callers stay inside the wrapped view.
            return getDynamicFilter(_delegate.getPrimaryKeyTable());
        }

        public void refColumns() {
            _delegate.refColumns();
        }

        public void derefColumns() {
            _delegate.derefColumns();
        }

        public boolean equals(Object other) {
            // Unwraps a ForeignKey argument so equality compares the underlying keys.
            if (other != null && other instanceof ForeignKey)
                other = getDelegateFilter((ForeignKey) other);

            return _delegate.equals(other);
        }

        public boolean columnsMatch(Column[] fkCols, Column[] fkPKCols,
            Column[] fkConstCols) {
            // Each of the three arrays is unwrapped into a new array, and a null array stays null.
            return _delegate.columnsMatch
                (getDelegatesFilter(fkCols, true),
                    getDelegatesFilter(fkPKCols, true),
                    getDelegatesFilter(fkConstCols, true));
        }
    }
}
