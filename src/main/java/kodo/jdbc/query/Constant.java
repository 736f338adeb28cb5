/*
 * A literal or parameter value in a query. calculateValue converts it, through the value it is
 * compared with, into the form that value stores, and appendTo writes that form one column at a
 * time. Null, empty and non-null tests are decided in Java and written as the fixed conditions 1 =
 * 1 or 1 <> 1.
 */
package kodo.jdbc.query;

import java.util.Collection;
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
 * A literal value, bound as a statement parameter in the form the value
 * it is compared with stores (the key values of a persistent object, say).
 */
public class Constant
    implements JDBCValue
{
    private Object _val;
    /**
     * Set only by calculateValue, so length and appendTo depend on that call having been made
     * first.
     */
    private Object _sqlVal = null;
    private ClassMetaData _meta = null;

    public Constant (Object val)
    {
        _val = val;
    }

    /**
     * The value as given (for a parameter, the bound value).
     */
    public Object getValue ()
    {
        return _val;
    }

    void setValue (Object val)
    {
        _val = val;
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
    }

    public void calculateValue (KodoPersistenceManager pm, Map params,
        JDBCValue other)
    {
        // Null, or the absence of another value, passes through unchanged; otherwise the other
        // value decides the stored form, for example a persistent object turned into its key
        // values.
        _sqlVal = (other == null || _val == null) ? _val
            : other.getDataStoreValue (_val);
    }

    public int length ()
    {
        // A multi-column stored form counts one per column: a two-part key gives 2, and
        // appendTo(sql, 1) writes its second part.
        return (_sqlVal instanceof Object[]) ? ((Object[]) _sqlVal).length
            : 1;
    }

    public void appendTo (SQLBuffer sql, int index)
    {
        sql.appendValue ((_sqlVal instanceof Object[])
            ? ((Object[]) _sqlVal)[index] : _sqlVal);
    }

    public void appendIsEmpty (SQLBuffer sql)
    {
        // Null, an empty collection or an empty map counts as empty; any other value does not.
        boolean empty = _val == null
            || (_val instanceof Collection && ((Collection) _val).isEmpty ())
            || (_val instanceof Map && ((Map) _val).isEmpty ());
        sql.append ((empty) ? "1 = 1" : "1 <> 1");
    }

    public void appendIsNull (SQLBuffer sql)
    {
        sql.append ((_val == null) ? "1 = 1" : "1 <> 1");
    }

    public void appendIsNotNull (SQLBuffer sql)
    {
        sql.append ((_val == null) ? "1 <> 1" : "1 = 1");
    }

    public Joins getJoins ()
    {
        return null;
    }

    public Object getDataStoreValue (Object val)
    {
        // A constant has no mapping of its own, so a value compared against it is used as it is.
        return val;
    }

    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
    {
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
    {
        // Loading gives back the given value, not the converted one.
        return _val;
    }
}
