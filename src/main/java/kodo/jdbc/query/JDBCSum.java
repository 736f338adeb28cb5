package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.Sum;
import kodo.runtime.KodoPersistenceManager;

/**
 * {@link Sum} in SQL: <code>SUM(arg)</code>, of the type of the field
 * it runs over.
 */
public class JDBCSum
    extends Sum
    implements JDBCAggregateListener
{
    public int select (SQLBuffer buf, JDBCValue arg, ClassMapping type,
        KodoPersistenceManager pm)
    {
        buf.append ("SUM(");
        // Only the first column of the argument is aggregated.
        arg.appendTo (buf, 0);
        buf.append (")");
        FieldMapping field = (arg instanceof SQLPath)
            ? ((SQLPath) arg).getFieldMapping () : null;
        // A path argument gives its field's declared type code. Any other argument gives the fixed
        // code 7.
        return (field == null) ? 7 : field.getDeclaredTypeCode ();
    }
}
