package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.SQLTypes;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Handles String mapping to large CLOB fields.
 */
public class ClobMapping
        extends LobMapping {

    protected int getSQLType() {
        return SQLTypes.CLOB;
    }

    /**
     * Maps only fields with type code TYPE_STRING whose column-length extension is exactly -1.
     */
    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        if (fmd.getTypeCode() != FieldMetaData.TYPE_STRING)
            return false;
        return fmd.getIntExtension(COL_LENGTH) == -1;
    }
}
