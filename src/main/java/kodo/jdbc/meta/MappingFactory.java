package kodo.jdbc.meta;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;

/**
 * Base interface for all mapping factories.
 *
 */
public interface MappingFactory {

    /**
     * Whether all mapping operations should happen as a single operation.
     */
    public boolean isSingleOperation();

    /**
     * Read mapping info for a single class into the repository.
     */
    public void readMapping(ClassMetaData meta, MappingInfoRepository repos);

    /**
     * Write the mapping information out to persistent storage.
     */
    public void storeMappings(MappingInfoRepository repos,
        JDOMetaDataRepository metaRepos);

    /**
     * Delete any existing data in the mapping data store for the given
     * class metadatas. Return true if any mapping information
     * was deleted, false otherwise.
     */
    public boolean dropMappings(ClassMetaData[] metas);

    /**
     * Undo the mapping process for the given class metadatas. Return true
     * if any mapping information was changed, false otherwise.
     */
    public boolean revertMappings(ClassMetaData[] metas);
}
