package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.FilterListener;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter listeners that write their function to SQL.
 */
public interface JDBCFilterListener
    extends FilterListener
{
    /**
     * Append the SQL of the function over the given target and argument
     * (either may be null).
     */
    public void where (SQLBuffer sql, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm);
}
