/*
 * Maps a map field whose keys and values are both simple values, neither TYPE_FCO nor TYPE_OBJECT,
 * to a single value column. The superclass install runs first and sets up the ref columns, and
 * this class then adds the data column to the same table.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Mapping for maps.
 *
 */
public class MapMapping
    extends AbstractMapMapping {

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        if (!super.canMap(fmd, resolver)) {
            return false;
        }
        // Maps whose values are relations or untyped objects are left to other candidates;
        // NToManyMapMapping, for instance, accepts TYPE_FCO values.
        if (fmd.getElementTypeCode() == FieldMetaData.TYPE_FCO 
            || fmd.getElementTypeCode() == FieldMetaData.TYPE_OBJECT) {
            return false;
        }
        if (fmd.getKeyTypeCode() == FieldMetaData.TYPE_FCO 
            || fmd.getKeyTypeCode() == FieldMetaData.TYPE_OBJECT) {
            return false;
        }
        return true;
    }

    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);
        // Expects the superclass install to have set at least one ref column, because the value
        // column goes into that column's table.
        Table table = getRefColumns()[0].getTable();
        Column data = addColumn(fmd, dict, table, "data-column", fmd.getName(),
            "column-length", "column-index", -1, false);
        setDataColumns(new Column[]{ data });
    }
}
