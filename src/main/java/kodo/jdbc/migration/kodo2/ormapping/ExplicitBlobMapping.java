package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Only maps fields when explicitly told to in metadata.
 */
public class ExplicitBlobMapping
        extends BlobMapping {

    /**
     * Field extension key; set to "true" to map the field as a blob.
     */
    public static final String BLOB = "blob";

    /**
     * Only the exact value "true" selects this mapping. An absent extension or any other value
     * does not.
     */
    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        return "true".equals(Mapping.checkExtension(fmd, BLOB, null));
    }
}
