package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.AggregateListener;
import kodo.runtime.KodoPersistenceManager;

/**
 * Aggregate listeners add the appropriate SQL to the select clause
 * for aggregation.
 */
public interface JDBCAggregateListener
    extends AggregateListener
{
    /**
     * Expand the given arg into the SQL. Return the type code of the
     * aggregated value.
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping type,
        KodoPersistenceManager pm);
}
