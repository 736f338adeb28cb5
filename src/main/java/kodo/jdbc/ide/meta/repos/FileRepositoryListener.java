package kodo.jdbc.ide.meta.repos;

import java.io.File;

/**
 * Listener for files mounted into or unmounted from an
 * {@link IdeMappingRepository}.
 */
public interface FileRepositoryListener
{
    /**
     * Called after the file's metadata and mapping info are loaded.
     */
    public void fileAdded (File file);

    public void fileRemoved (File file);
}
