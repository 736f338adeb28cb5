/*
 * Maps a map-typed field to a secondary table. install runs the superclass install and copies the
 * owner's primary key columns. It then picks a table named after the owner and field, which a
 * "table" extension can override. Next it adds a key column defaulting to "jdoKey", and reference
 * columns defaulting to "jdoId" that point at the owner's primary key. getSecondaryTable reads its
 * table back from the first reference column, so it depends on install having run.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * A handler for a map field stored in a secondary table holding a
 * key column and columns referencing the owner's primary key.
 */
public abstract class AbstractMapMapping
    extends FieldMapping
    implements SecondaryTable {

    /**
     * Extension keys that install passes to FieldMapping.addColumn and addPKColumns to name, size
     * and index the added columns.
     */
    public static final String REF_COL = "ref-column";
    public static final String KEY_COL = "key-column";
    public static final String KEY_COL_INDEX = "key-column-index";
    public static final String KEY_COL_LENGTH = "key-column-length";

    private Column _keyColumn;
    private Column[] _refColumns;
    private Column[] _pkColumns;

    public AbstractMapMapping() {
        super();
    }

    /**
     * Join column.
     */
    public Column[] getRefColumns() {
        return _refColumns;
    }

    public void setRefColumns(Column[] val) {
        _refColumns = val;
    }

    /**
     * Owner's primary key columns.
     */
    public Column[] getPKColumns() {
        return _pkColumns;
    }

    public void setPKColumns(Column[] val) {
        _pkColumns = val;
    }

    public Column getKeyColumn() {
        return _keyColumn;
    }

    public void setKeyColumn(Column column) {
        _keyColumn = column;
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        // field type code TYPE_MAP
        return fmd.getTypeCode() == FieldMetaData.TYPE_MAP;
    }

    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);

        ClassMapping cm = Mapping.createMapping(fmd.getOwner(), conf,
            resolver, dict);
        setPKColumns(cm.getPKColumns());

        // For example, owner name "Person" and field "addresses" give "Person_addresses" before
        // the dictionary adjusts it.
        String defTable =
            Mapping.getClassName(fmd.getOwner()) + '_' + fmd.getName();
        defTable = dict.getValidTableName(defTable);
        // A "table" extension on the field overrides the default name.
        Table table = getTable(Mapping.checkExtension(fmd, "table",
            defTable));

        setKeyColumn(FieldMapping.addColumn(fmd, dict, table, KEY_COL,
            "jdoKey", KEY_COL_LENGTH, KEY_COL_INDEX, -1, true));
        setRefColumns(FieldMapping.addPKColumns(fmd.getOwner(), fmd, conf,
            table, REF_COL, "jdoId", resolver, dict));
    }

    /**
     * Requires install to have set at least one reference column; before that the array is null.
     */
    public Table getSecondaryTable() {
        return getRefColumns()[0].getTable();
    }
}
