package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.meta.JDOTypes;
import kodo.query.Average;
import kodo.runtime.KodoPersistenceManager;

/**
 * Aggregate listener selecting the SQL <code>AVG</code> of its argument.
 */
class JDBCAverage
    extends Average
    implements JDBCAggregateListener
{
    /**
     * Appends AVG over the argument's first column and reports the result type code.
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping type,
        KodoPersistenceManager pm) {
        buf.append("AVG(");
        arg.appendTo(buf, 0);
        buf.append(")");

        // get the type from the path
        if (arg instanceof SQLPath) {
            // The declared type of a field path is used; otherwise the fallback code TYPE_NUMBER
            // is returned.
            FieldMapping field = ((SQLPath) arg).getFieldMapping();
            if (field != null)
                return field.getDeclaredTypeCode();
        }
        // unknown
        return JDOTypes.TYPE_NUMBER;
    }
}
