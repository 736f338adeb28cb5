/*
 * Writes a test of whether a value equals any element of a collection held by a constant or
 * parameter. initialize must run before appendTo, because it makes the value's joins and keeps the
 * select that appendTo later adds those joins to. appendTo works out the parameters first. It then
 * writes either one IN list for a one-column value or an OR of column-by-column equalities for a
 * value of several columns. Subclasses supply the collection through getCollection.
 */
package kodo.jdbc.query;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Whether a value is one of the elements of a collection given as a
 * constant or parameter: <code>val IN (...)</code>.
 */
abstract class InExpression
    implements JDBCExpression
{
    private final JDBCValue _val;
    private final Constant _const;
    /**
     * Set by initialize and read at the end of appendTo, so initialize has to come first.
     */
    private Select _sel = null;

    public InExpression (JDBCValue val, Constant constant)
    {
        _val = val;
        _const = constant;
    }

    public Constant getConstant ()
    {
        return _const;
    }

    /**
     * The collection of the constant's value, or null.
     */
    protected abstract Collection getCollection ();

    public void initialize (KodoPersistenceManager pm, Select sel,
        Map containsIds)
    {
        _val.initialize (pm, sel, false);
        _sel = sel;
    }

    /**
     * An empty or null collection matches nothing; a value of several
     * columns is matched element by element.
     */
    public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
        Map params, Joins joins)
    {
        // The constant must be worked out before getCollection reads its value, and the value
        // before its length and columns are used.
        _const.calculateValue (pm, params, null);
        _val.calculateValue (pm, params, null);
        Collection coll = getCollection ();
        if (coll == null || coll.isEmpty ())
        {
            sql.append ("1 <> 1");
            return;
        }

        // One constant is reused for every element. Working it out against _val lets each element
        // yield the same columns as the value it is matched with.
        Constant elem = new Constant (null);
        int len = _val.length ();
        if (len == 1)
        {
            _val.appendTo (sql, 0);
            sql.append (" IN (");
        }
        else
            sql.append ("(");
        // Example: the elements x and y against a one-column value c give c IN (x, y); against a
        // two-column value (a, b) they give ((a = x1 AND b = x2) OR (a = y1 AND b = y2)).
        for (Iterator itr = coll.iterator (); itr.hasNext ();)
        {
            elem.setValue (itr.next ());
            elem.calculateValue (pm, params, _val);
            if (len == 1)
                elem.appendTo (sql, 0);
            else
            {
                sql.append ("(");
                for (int i = 0; i < len; i++)
                {
                    if (i > 0)
                        sql.append (" AND ");
                    _val.appendTo (sql, i);
                    sql.append (" = ");
                    elem.appendTo (sql, i);
                }
                sql.append (")");
            }
            if (itr.hasNext ())
                sql.append ((len == 1) ? ", " : " OR ");
        }
        sql.append (")");
        // The value's joins go into the select only once the condition is written.
        _sel.addJoins (sql, _val.getJoins ());
    }

    public void appendOrdering (SQLBuffer[] sql, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params)
    {
    }

    public Joins getJoins ()
    {
        return _val.getJoins ();
    }

    public boolean hasContainsExpression ()
    {
        return false;
    }
}
