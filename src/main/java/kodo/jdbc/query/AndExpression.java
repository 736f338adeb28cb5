/*
 * Combines two query expressions under AND or OR, first merging their joins into the select and
 * then writing both as parenthesized SQL.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Two expressions joined by AND, or by OR.
 */
class AndExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp1;
    private final JDBCExpression _exp2;
    private final boolean _or;
    private Joins _joins = null;

    public AndExpression (JDBCExpression exp1, JDBCExpression exp2,
        boolean or)
    {
        _exp1 = exp1;
        _exp2 = exp2;
        _or = or;
    }

    public void initialize (KodoPersistenceManager pm, Select sel,
        Map containsIds)
    {
        // Both children are initialized first, because the merge below reads their joins; getJoins
        // returns null until this has run.
        _exp1.initialize (pm, sel, containsIds);
        _exp2.initialize (pm, sel, containsIds);
        // OR merges the joins with sel.or, since either branch may hold; AND uses sel.and.
        _joins = (_or) ? sel.or (_exp1.getJoins (), _exp2.getJoins ())
            : sel.and (_exp1.getJoins (), _exp2.getJoins ());
    }

    public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
        Map params, Joins joins)
    {
        // Each side is parenthesized, so inner operators keep their grouping, for example "(a OR
        // b) AND (c)".
        sql.append ("(");
        _exp1.appendTo (sql, pm, params, joins);
        sql.append ((_or) ? ") OR (" : ") AND (");
        _exp2.appendTo (sql, pm, params, joins);
        sql.append (")");
    }

    public void appendOrdering (SQLBuffer[] sql, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params)
    {
    }

    public Joins getJoins ()
    {
        return _joins;
    }

    public boolean hasContainsExpression ()
    {
        // True when either side holds a contains expression.
        return _exp1.hasContainsExpression ()
            || _exp2.hasContainsExpression ();
    }
}
