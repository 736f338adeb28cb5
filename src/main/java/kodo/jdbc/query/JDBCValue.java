package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.Value;
import kodo.runtime.KodoPersistenceManager;

/**
 * A query value that renders itself to SQL. Call initialize, then
 * calculateValue, before appending or selecting it.
 */
public interface JDBCValue
    extends Value
{
    /**
     * Make the joins the value needs in the given select.
     *
     * @param nullTest whether the value is only tested for null or empty
     */
    public void initialize (KodoPersistenceManager pm, Select sel,
        boolean nullTest);

    /**
     * Work out the SQL value with the bound parameters, relative to the
     * value it is compared with, if any.
     */
    public void calculateValue (KodoPersistenceManager pm, Map params,
        JDBCValue other);

    /**
     * The number of columns of the value.
     */
    public int length ();

    /**
     * Append the given column of the value.
     */
    public void appendTo (SQLBuffer sql, int index);

    /**
     * Append a condition that holds when the value is null or empty.
     */
    public void appendIsEmpty (SQLBuffer sql);

    /**
     * Append a condition that holds when the value is null.
     */
    public void appendIsNull (SQLBuffer sql);

    /**
     * Append a condition that holds when the value is not null.
     */
    public void appendIsNotNull (SQLBuffer sql);

    /**
     * The joins made by initialize, or null.
     */
    public Joins getJoins ();

    /**
     * The value as stored for a comparison with this value.
     */
    public Object getDataStoreValue (Object val);

    /**
     * Select the value as a result column.
     */
    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch);

    /**
     * Load the selected value from the result.
     */
    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException;
}
