package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * An expression with one more ordering value; the chain of these holds
 * the orderings in order, the last outermost.
 */
class OrderByExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp;
    private final JDBCValue _val;
    private final boolean _asc;
    private Select _sel = null;

    public OrderByExpression (JDBCExpression exp, JDBCValue val,
        boolean asc)
    {
        _exp = exp;
        _val = val;
        _asc = asc;
    }

    /**
     * The number of orderings of the chain.
     */
    public int size ()
    {
        return (_exp instanceof OrderByExpression)
            ? ((OrderByExpression) _exp).size () + 1 : 1;
    }

    /**
     * The joins of the ordering value, made outer so as not to drop rows.
     */
    public Joins getOrderJoins ()
    {
        return _sel.orderBy (null, _val.getJoins ());
    }

    /**
     * The ordering expression of the given index in the chain.
     */
    public OrderByExpression get (int idx)
    {
        return (idx == size () - 1) ? this
            : ((OrderByExpression) _exp).get (idx);
    }

    public void initialize (KodoPersistenceManager pm, Select sel,
        Map containsIds)
    {
        _exp.initialize (pm, sel, containsIds);
        _val.initialize (pm, sel, false);
        _sel = sel;
    }

    public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
        Map params, Joins joins)
    {
        _exp.appendTo (sql, pm, params, joins);
    }

    /**
     * Write the ordering of the given index, and those before it.
     */
    public void appendOrdering (SQLBuffer[] sql, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params)
    {
        _val.calculateValue (pm, params, null);
        for (int i = 0; i < _val.length (); i++)
        {
            if (i > 0)
                sql[idx].append (", ");
            _val.appendTo (sql[idx], i);
        }
        ascending[idx] = _asc;
        _exp.appendOrdering (sql, ascending, idx - 1, pm, params);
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
