/*
 * Wraps the target's first column in UPPER; the argument, candidate and manager are not used.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.ToUpperCase;
import kodo.runtime.KodoPersistenceManager;

/**
 * {@link ToUpperCase} in SQL: <code>UPPER(target)</code>.
 */
public class JDBCToUpperCase
    extends ToUpperCase
    implements JDBCFilterListener
{
    public void where (SQLBuffer sql, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm)
    {
        sql.append ("UPPER(");
        target.appendTo (sql, 0);
        sql.append (")");
    }
}
