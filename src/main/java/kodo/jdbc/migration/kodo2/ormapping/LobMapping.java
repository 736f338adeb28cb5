package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Base class for lob field mappings.
 *
 */
public abstract class LobMapping
    extends FieldMapping implements PrimaryTable {

    private Column[] _pkColumns = null;

    /**
     * Lob mapping type.
     */
    protected abstract int getSQLType();

    /**
     * Primary key columns of the owning class.
     */
    public Column[] getPKColumns() {
        return _pkColumns;
    }
 
    /**
     * @see #getPKColumns
     */
    public void setPKColumns(Column[] columns) {
        _pkColumns = columns;
    }

    /**
     * Supports all fields.
     */
    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        return true;
    }

    /**
     * Creates or fetches the owning class mapping first, so its primary key columns and primary
     * table exist before the data column is added.
     */
    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);
        ClassMapping cm = createMapping(fmd.getOwner(),
            conf, resolver, dict);
        setPKColumns(cm.getPKColumns());
        Table table = cm.getPrimaryTable(fmd);

        // make column and force length of -1
        Column data = addColumn(fmd, dict, table, "data-column", fmd.getName(),
            null, "column-index", getSQLType(), false);
        // The length is set after addColumn, so -1 replaces whatever length the column was created
        // with.
        data.setLength(-1);

        // if the field is designated as primary key, include it in primary key
        // columns
        if (fmd.isPrimaryKey()) {
            data.addPrimaryKey();
        }

        // This mapping always has exactly one data column.
        setDataColumns(new Column[]{ data });
    }

    public Column[] getColumns() {
        return getDataColumns();
    }
}
