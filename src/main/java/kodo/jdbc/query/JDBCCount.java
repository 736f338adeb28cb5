package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.meta.JDOTypes;
import kodo.query.Count;
import kodo.runtime.KodoPersistenceManager;

/**
 * Aggregate listener selecting the SQL <code>COUNT</code> of its argument.
 */
class JDBCCount
    extends Count
    implements JDBCAggregateListener
{
    /**
     * Appends COUNT over the argument's first column; the result type code is always TYPE_LONG.
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping type,
        KodoPersistenceManager pm) {
        buf.append("COUNT(");
        arg.appendTo(buf, 0);
        buf.append(")");

        return JDOTypes.TYPE_LONG;
    }
}
