/*
 * Wraps the target's first column in LOWER; the argument, candidate and manager are not used.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.ToLowerCase;
import kodo.runtime.KodoPersistenceManager;

/**
 * {@link ToLowerCase} in SQL: <code>LOWER(target)</code>.
 */
public class JDBCToLowerCase
    extends ToLowerCase
    implements JDBCFilterListener
{
    public void where (SQLBuffer sql, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm)
    {
        sql.append ("LOWER(");
        target.appendTo (sql, 0);
        sql.append (")");
    }
}
