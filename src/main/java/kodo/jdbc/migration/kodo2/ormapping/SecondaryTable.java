package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.schema.Table;

/**
 * Field mappings implementing this interface are mapped to a different table
 * from their owning class's primary table.
 *
 */
public interface SecondaryTable
{
    /**
     * Table this field is stored in instead of the owner's primary table.
     */
    public Table getSecondaryTable ();

}
