package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.schema.Column;

/**
 * Field mappings implementing this interface are joined to the owning class
 * by their primary table's primary key (if they have one) and the given
 * data columns.
 *
 */
public interface PrimaryTable
{
    /**
     * Data columns that join this field to the owner's primary table.
     */
    public Column[] getColumns ();
}
