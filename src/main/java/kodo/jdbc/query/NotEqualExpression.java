/*
 * Writes SQL that is true when two values differ, counting a null on just one side as a
 * difference. A null literal on both sides matches nothing, and a null literal on one side becomes
 * IS NOT NULL on the other.
 */
package kodo.jdbc.query;

import kodo.jdbc.sql.SQLBuffer;

/**
 * Inequality: <code>IS NOT NULL</code> against null, else any column
 * differs or just one side is null.
 */
class NotEqualExpression
    extends CompareEqualExpression
{
    public NotEqualExpression (JDBCValue val1, JDBCValue val2)
    {
        super (val1, val2);
    }

    protected void appendTo (SQLBuffer sql, boolean val1Null,
        boolean val2Null)
    {
        if (val1Null && val2Null)
            sql.append ("1 <> 1");
        else if (val1Null)
            getValue2 ().appendIsNotNull (sql);
        else if (val2Null)
            getValue1 ().appendIsNotNull (sql);
        else
        {
            // Example: two-column values a and b give (a1 <> b1 OR a2 <> b2 OR (a IS NULL AND b IS
            // NOT NULL) OR (b IS NULL AND a IS NOT NULL)).
            int len = Math.max (getValue1 ().length (), getValue2 ().
                length ());
            sql.append ("(");
            for (int i = 0; i < len; i++)
            {
                if (i > 0)
                    sql.append (" OR ");
                getValue1 ().appendTo (sql, i);
                sql.append (" <> ");
                getValue2 ().appendTo (sql, i);
            }
            // null differs from any value
            sql.append (" OR (");
            getValue1 ().appendIsNull (sql);
            sql.append (" AND ");
            getValue2 ().appendIsNotNull (sql);
            sql.append (") OR (");
            getValue2 ().appendIsNull (sql);
            sql.append (" AND ");
            getValue1 ().appendIsNotNull (sql);
            sql.append ("))");
        }
    }
}
