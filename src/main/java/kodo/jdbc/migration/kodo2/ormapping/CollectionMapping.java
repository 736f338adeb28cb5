/*
 * Each mapped collection element gets a row in its own table: a data column holds the element and
 * reference columns repeat the owning object's primary key. install builds that table, and
 * getSecondaryTable reads it back.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Mapping for collections stored in a separate table.
 */
public class CollectionMapping
        extends AbstractCollectionMapping
        implements SecondaryTable {

    /**
     * Adds two excluded element type codes, TYPE_FCO and TYPE_OBJECT, on top of the parent's checks.
     */
    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        return super.canMap(fmd, resolver)
                && fmd.getElementTypeCode() != FieldMetaData.TYPE_FCO
                && fmd.getElementTypeCode() != FieldMetaData.TYPE_OBJECT;
    }

    /**
     * Unless a "table" extension overrides it, the table name is the owner's class name, "_", then
     * the field name, made valid by the dictionary.
     */
    protected void install(FieldMetaData fmd, JDBCConfiguration conf,
                           ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);

        // create the ref table 
        Table table = getTable(checkExtension(fmd, "table",
                dict.getValidTableName(getClassName(fmd.getOwner()) + "_"
                        + fmd.getName())));
        // Type -1 lets addColumn choose the SQL type from the field's element type code for
        // collection and array fields.
        Column data = FieldMapping.addColumn(fmd, dict, table,
                DATA_COL, fmd.getName(), COL_LENGTH, COL_INDEX,
                -1, false);
        setDataColumns(new Column[]{data});
        // Datastore identity yields one indexed "jdoId" column, and application identity yields
        // one column per key field.
        setRefColumns(FieldMapping.addPKColumns(fmd.getOwner(), fmd, conf, table,
                "ref-column", "jdoId", resolver, getDictionary()));
    }

    public Table getSecondaryTable() {
        // The table is found through the first ref column, so this only works after install has
        // set the ref columns.
        return getRefColumns()[0].getTable();
    }
}
