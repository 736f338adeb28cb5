package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * FieldMapping for basic value fields, stored in a single column of the
 * owning class's primary table.
 *
 */
public class ValueMapping
    extends FieldMapping
    implements PrimaryTable
{
    /**
     * Type codes TYPE_OBJECT, TYPE_ARRAY, TYPE_COLLECTION, TYPE_MAP, TYPE_FCO and TYPE_INTERFACE are
     * left to other mappings; every other code counts as a plain value.
     */
    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        // container, relation and object type codes are not plain values
        switch (fmd.getTypeCode()) {
            case FieldMetaData.TYPE_OBJECT:
                return false;
            case FieldMetaData.TYPE_ARRAY:
                return false;
            case FieldMetaData.TYPE_COLLECTION:
                return false;
            case FieldMetaData.TYPE_MAP:
                return false;
            case FieldMetaData.TYPE_FCO:
                return false;
            case FieldMetaData.TYPE_INTERFACE:
                return false;
        }
        return true;
    }

    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);

        // create our column, making sure its name is valid
        ClassMapping cm = Mapping.createMapping(fmd.getOwner(), conf,
            resolver, dict);
        Table table = cm.getPrimaryTable(fmd);
        // A length of -1 is passed when no column-length extension is given.
        Column col = addColumn(fmd, dict, table, "data-column", fmd.getName(),
            "column-length", "column-index", -1, false);
        // Primary-key fields also mark their single column as part of the table's key.
        if (fmd.isPrimaryKey())
            col.addPrimaryKey();
        setDataColumns(new Column[]{col});
    }

    public Column[] getColumns() {
        return getDataColumns();
    }
}
