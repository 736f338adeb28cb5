package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.Table;

/**
 * Interface for handling mapping tasks that pertain to a subclassing of a
 * class that is also persistent in its own right.
 */
public interface SubclassProvider
{
    /**
     * Complete the mapping assuming that the minimum mapping tasks have already been
     * performed.
     */
    public void initialize (ClassMapping cm, Table primaryTable);

    /**
     * Complete the mapping assuming that the minimum mapping tasks have already been
     * performed.
     */
    public void initialize (ClassMapping cm, Column[] columns);

    /**
     * Returns the indicator columns, if any.
     */
    public Column[] getIndicatorColumns ();
}
