package kodo.jdbc.ide.meta.repos;

import kodo.meta.ClassMetaData;

/**
 * Listener for metadata added to or removed from an
 * {@link IdeMappingRepository} by mounting or unmounting files.
 */
public interface MetaDataListener
{
    /**
     * Called for each metadata that a mounted file brings into the repository.
     */
    public void addedMetaData (ClassMetaData meta);

    public void removedMetaData (ClassMetaData meta);
}
