package kodo.jdbc.schema;

import java.io.File;
import java.io.IOException;

/**
 * Writes the tables of schema groups out.
 */
public interface SchemaSerializer
{
    /**
     * Add every table of the given group.
     */
    public void addTables (SchemaGroup group);

    /**
     * Drop the tables added.
     */
    public void clear ();

    /**
     * Write the tables added to <code>file</code>.
     *
     * @param backup whether to back up an existing file first
     * @param flush unused by file writers, which always close the file
     */
    public void serialize (File file, boolean backup, boolean flush)
        throws IOException;
}
