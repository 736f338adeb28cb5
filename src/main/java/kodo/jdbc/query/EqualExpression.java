/*
 * Renders an equality test between two values as SQL, using IS NULL forms when either side is
 * known null and otherwise equating the two values column by column.
 */
package kodo.jdbc.query;

import kodo.jdbc.sql.SQLBuffer;

class EqualExpression
    extends CompareEqualExpression
{
    public EqualExpression(JDBCValue val1, JDBCValue val2) {
        super(val1, val2);
    }

    public void appendTo(SQLBuffer buf, boolean val1Null, boolean val2Null) {
        if (val1Null && val2Null)
            buf.appendValue(null).append(" IS ").appendValue(null);
        else if (val1Null) {
            // When nulls are compared as values, the other side is written followed by IS NULL;
            // otherwise that value writes its own null test.
            if (compareValueToNull()) {
                getValue2().appendTo(buf, 0);
                buf.append(" IS ").appendValue(null);
            } else
                getValue2().appendIsNull(buf);
        }
        else if (val2Null) {
            if (compareValueToNull()) {
                getValue1().appendTo(buf, 0);
                buf.append(" IS ").appendValue(null);
            } else
                getValue1().appendIsNull(buf);
        } else {
            JDBCValue val1 = getValue1();
            JDBCValue val2 = getValue2();
            // A multi-column value such as a compound key gives one "=" per column, joined by AND;
            // with lengths 2 and 1, index 1 is still requested from both values.
            final int len = Math.max(val1.length(), val2.length());
            for (int i = 0; i < len; i++) {
                if (i > 0)
                    buf.append(" AND ");

                val1.appendTo(buf, i);
                buf.append(" = ");
                val2.appendTo(buf, i);
            }
        }
    }
}
