/*
 * Writes a substring test as the target's first column LIKE the argument wrapped in percent signs;
 * the argument must be a constant or parameter.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.StringContains;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * {@link StringContains} in SQL: whether the target contains the argument, by <code>LIKE</code>.
 */
public class JDBCStringContains
    extends StringContains
    implements JDBCFilterListener
{
    private static final Localizer _loc = Localizer.forPackage
        (JDBCStringContains.class);

    public void where (SQLBuffer sql, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm)
    {
        if (!(arg instanceof Constant))
            throw new UserException (_loc.get ("const-only", TAG));
        Object val = ((Constant) arg).getValue ();
        // A null argument matches no row.
        if (val == null)
        {
            sql.append ("1 <> 1");
            return;
        }
        target.appendTo (sql, 0);
        // Example: the argument ab gives the LIKE value %ab%.
        sql.append (" LIKE ").appendValue ("%" + val + "%");
    }
}
