package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * The negation of an expression.
 */
class NotExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp;

    public NotExpression (JDBCExpression exp)
    {
        _exp = exp;
    }

    public void initialize (KodoPersistenceManager pm, Select sel,
        Map containsIds)
    {
        _exp.initialize (pm, sel, containsIds);
    }

    public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
        Map params, Joins joins)
    {
        sql.append ("NOT (");
        _exp.appendTo (sql, pm, params, joins);
        sql.append (")");
    }

    public void appendOrdering (SQLBuffer[] sql, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params)
    {
    }

    public Joins getJoins ()
    {
        return _exp.getJoins ();
    }

    public boolean hasContainsExpression ()
    {
        return _exp.hasContainsExpression ();
    }
}
