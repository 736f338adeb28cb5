/*
 * An arithmetic value over two JDBC values, written as (a op b) or MOD(a, b), that can be used in
 * a filter or selected as a result column. initialize must run first: it initializes both operands
 * and combines their joins, and getJoins and select pass those joins to the select. calculateValue
 * only passes the parameters on to the operands.
 */
package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * Arithmetic on two values: <code>(a op b)</code>, or MOD(a, b).
 */
class MathValue
    implements JDBCValue
{
    /**
     * op is checked against this constant by identity, and the factory passes this very constant
     * for a modulo.
     */
    public static final String MOD = "MOD";

    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private final String _op;
    /**
     * Only stored and returned here.
     */
    private ClassMetaData _meta = null;
    private Joins _joins = null;

    public MathValue (JDBCValue val1, JDBCValue val2, String op)
    {
        _val1 = val1;
        _val2 = val2;
        _op = op;
    }

    public ClassMetaData getMetaData ()
    {
        return _meta;
    }

    public void setMetaData (ClassMetaData meta)
    {
        _meta = meta;
    }

    public boolean isVariable ()
    {
        return false;
    }

    public void castTo (Class type)
    {
    }

    public void initialize (KodoPersistenceManager pm, Select sel,
        boolean nullTest)
    {
        _val1.initialize (pm, sel, false);
        _val2.initialize (pm, sel, false);
        // The joins of both operands are combined through the select.
        _joins = sel.and (_val1.getJoins (), _val2.getJoins ());
    }

    public void calculateValue (KodoPersistenceManager pm, Map params,
        JDBCValue other)
    {
        _val1.calculateValue (pm, params, null);
        _val2.calculateValue (pm, params, null);
    }

    public int length ()
    {
        // Always one column, and appendTo writes column 0 of each operand whatever index it is
        // given.
        return 1;
    }

    public void appendTo (SQLBuffer sql, int index)
    {
        sql.append ((_op == MOD) ? "MOD(" : "(");
        _val1.appendTo (sql, 0);
        // Any other op is written between the operands with spaces: + gives (a + b).
        sql.append ((_op == MOD) ? ", " : " " + _op + " ");
        _val2.appendTo (sql, 0);
        sql.append (")");
    }

    public void appendIsEmpty (SQLBuffer sql)
    {
        // An arithmetic result is never a collection, so an emptiness test matches nothing.
        sql.append ("1 <> 1");
    }

    public void appendIsNull (SQLBuffer sql)
    {
        appendTo (sql, 0);
        sql.append (" IS NULL");
    }

    public void appendIsNotNull (SQLBuffer sql)
    {
        appendTo (sql, 0);
        sql.append (" IS NOT NULL");
    }

    public Joins getJoins ()
    {
        return _joins;
    }

    public Object getDataStoreValue (Object val)
    {
        return val;
    }

    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
    {
        SQLBuffer sql = new SQLBuffer (store.getConfiguration ().
            getDBDictionaryInstance ());
        appendTo (sql, 0);
        // The value itself is the key of the selected column, so load reads it back by this.
        sel.select (sql, this, _joins);
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException
    {
        return res.getObject (this, null);
    }
}
