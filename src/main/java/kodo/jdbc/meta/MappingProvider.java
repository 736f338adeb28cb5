package kodo.jdbc.meta;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * Provides the {@link MappingRepository} with implementation specific
 * mapping data.
 *
 */
interface MappingProvider {

    /**
     * Create an appropriate mapping given the repository and meta-data.
     */
    public ClassMapping getMapping(MappingRepository repos, ClassMetaData meta,
        ClassMappingInfo mapInfo, ClassMapping sup);

    /**
     * Initialize the given mapping (but do not resolve).
     */
    public void initialize(MappingRepository repos, ClassMapping mapping,
        ClassMappingInfo info);

    /**
     * Create an appropriate field mapping given the repository and
     * meta-data.
     */
    public FieldMapping getFieldMapping(MappingRepository repos,
        FieldMetaData fmd, ClassMapping owner, FieldMappingInfo field);
}
