package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Base of the equality comparisons: it joins and calculates both values,
 * finds which are null, and lets the subclass write the SQL.
 */
abstract class CompareEqualExpression
    implements JDBCExpression
{
    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private Select _sel = null;
    private Joins _joins = null;

    public CompareEqualExpression (JDBCValue val1, JDBCValue val2)
    {
        _val1 = val1;
        _val2 = val2;
    }

    public JDBCValue getValue1 ()
    {
        return _val1;
    }

    public JDBCValue getValue2 ()
    {
        return _val2;
    }

    /**
     * Whether a value compared to null is written as <code>val IS
     * NULL</code> rather than by the value's own null test.
     */
    protected boolean compareValueToNull ()
    {
        return false;
    }

    /**
     * Write the comparison, knowing which values are null.
     */
    protected abstract void appendTo (SQLBuffer sql, boolean val1Null,
        boolean val2Null);

    public void initialize (KodoPersistenceManager pm, Select sel,
        Map containsIds)
    {
        // Each value is told whether the other is a literal null, before either is calculated.
        _val1.initialize (pm, sel, isNullConstant (_val2));
        _val2.initialize (pm, sel, isNullConstant (_val1));
        _sel = sel;
        _joins = sel.and (_val1.getJoins (), _val2.getJoins ());
    }

    public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
        Map params, Joins joins)
    {
        // Each value is calculated against the other, and before the null tests below.
        _val1.calculateValue (pm, params, _val2);
        _val2.calculateValue (pm, params, _val1);
        if (_val1 instanceof Constant && _val2 instanceof Constant)
        {
            // worked out here: a database may not type a comparison of
            // two statement parameters
            boolean eq = kodo.query.CompareExpression.equal (((Constant)
                _val1).getValue (), ((Constant) _val2).getValue ());
            // The result is flipped for a NotEqualExpression: equal constants give 1 <> 1 there.
            sql.append ((eq != this instanceof NotEqualExpression)
                ? "1 = 1" : "1 <> 1");
            return;
        }
        appendTo (sql, isNull (_val1), isNull (_val2));
        // Joins are read again after calculation and added to the SQL.
        _joins = _sel.and (_val1.getJoins (), _val2.getJoins ());
        _sel.addJoins (sql, _joins);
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
        return false;
    }

    /**
     * Whether the value is a literal null.
     */
    private static boolean isNullConstant (JDBCValue val)
    {
        // Exact class test: a Constant subclass does not count as a literal null.
        return val.getClass () == Constant.class && isNull (val);
    }

    /**
     * Whether the (calculated) value is a null constant or parameter.
     */
    private static boolean isNull (JDBCValue val)
    {
        // Any Constant, subclasses included, counts once its value is null.
        return val instanceof Constant && ((Constant) val).getValue ()
            == null;
    }
}
