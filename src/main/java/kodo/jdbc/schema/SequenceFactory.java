package kodo.jdbc.schema;

import java.sql.SQLException;

import javax.sql.DataSource;

import kodo.jdbc.meta.ClassMapping;

/**
 * Makes datastore identity values.
 */
public interface SequenceFactory
{
    /**
     * The next value for the given class (which may be null), using
     * connections of the given data source.
     */
    public long getNext (ClassMapping mapping, DataSource ds)
        throws SQLException;

    /**
     * Add the tables this factory needs for the given class to the group.
     */
    public void addSchema (ClassMapping mapping, SchemaGroup group);
}
