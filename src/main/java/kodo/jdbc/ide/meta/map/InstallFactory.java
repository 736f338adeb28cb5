package kodo.jdbc.ide.meta.map;

import java.util.Collection;

/**
 * Interface to factory that installs a single editor for a mapping value.
 *
 */
public interface InstallFactory
{
    /**
     * Install appropriate editors for the given value. The given user
     * object is passed to allow for master-detail mode editing.
     */
    public void install(Object userObject, Collection installed);
}
