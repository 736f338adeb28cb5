package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Maps interfaces to single columns.
 * The same table and primary key columns are used as for the owning object.
 */
public class InterfaceMapping
        extends OneToOneMapping {
    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        // Only fields with type code TYPE_INTERFACE are mapped as interfaces.
        return fmd.getTypeCode() == FieldMetaData.TYPE_INTERFACE;
    }

    protected void installOneToOneMapping(FieldMetaData fmd,
                                          JDBCConfiguration conf, ClassResolver resolver, DBDictionary dict) {
        // look up mapping of owning class
        ClassMapping cm = Mapping.createMapping(fmd.getOwner(), conf,
                resolver, dict);
        Table table = cm.getPrimaryTable(fmd);
        // The column goes in the owner's primary table for this field and always uses type
        // constant 11.
        Column col = FieldMapping.addColumn(fmd, dict, table,
                DATA_COL, fmd.getName(), COL_LENGTH, COL_INDEX, 11, false);
        setDataColumns(new Column[]{col});
        setPKColumns(cm.getPKColumns());
    }

    /**
     * The column always lives on the owning side, so this mapping is never inverse.
     */
    public boolean isInverse() {
        return false;
    }
}
