/*
 * Maps any field as a lob: canMap accepts every field regardless of type, and getSQLType reports
 * SQLTypes.BLOB.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.SQLTypes;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Lob mapping that accepts any field.
 */
public class BlobMapping
    extends LobMapping {

    protected int getSQLType() {
        return SQLTypes.BLOB;
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        return true;
    }
}
