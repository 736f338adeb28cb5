/*
 * Wraps one JDBC ResultSet, with the statement and connection it came from, behind the Result
 * interface. Each typed read first turns the id into a 1-based column, then hands the live
 * ResultSet and that column to the dictionary, so database-specific conversions apply. Cursor
 * calls pass straight through to the ResultSet, except size, which jumps to the last row and then
 * back. Two maps are made on first use: one holds batched results by key and the other holds
 * processed data. close runs once and closes the batched results first, then the ResultSet, the
 * statement and the connection, ignoring their SQLExceptions.
 */
package kodo.jdbc.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.schema.Column;

/**
 * A {@link Result} over a JDBC ResultSet, read through the dictionary.
 * Ids are columns (found by name), 1-based column numbers or labels.
 * Closing it closes the ResultSet, the statement and the connection.
 */
public class ResultSetResult
    implements Result
{
    private final Connection _conn;
    private final Statement _stmnt;
    private final ResultSet _rs;
    private final DBDictionary _dict;
    /**
     * Batched results by key, made on the first add; close closes every entry that is not this
     * result itself.
     */
    private Map _batched = null;
    /**
     * Processed data by caller key, made on the first add; nothing in this class reads it except
     * getProcessedData.
     */
    private Map _processed = null;
    /**
     * Upper-cased column labels, filled by the first contains call with a non-numeric id and
     * reused by every later call.
     */
    private Set _labels = null;
    /**
     * Set by the first close, so that later calls return at once.
     */
    private boolean _closed = false;

    public ResultSetResult (Connection conn, Statement stmnt, ResultSet rs,
        DBDictionary dict)
    {
        _conn = conn;
        _stmnt = stmnt;
        _rs = rs;
        _dict = dict;
    }

    /**
     * The wrapped ResultSet.
     */
    public ResultSet getResultSet ()
    {
        return _rs;
    }

    public boolean next ()
        throws SQLException
    {
        return _rs.next ();
    }

    /**
     * Move to the given 1-based row of a scrollable result.
     */
    public boolean absolute (int row)
        throws SQLException
    {
        return _rs.absolute (row);
    }

    /**
     * The number of rows of a scrollable result; the position is kept.
     */
    public int size ()
        throws SQLException
    {
        // JDBC getRow gives 0 when the cursor is on no row, such as before the first; otherwise it
        // gives the current row, which is restored below.
        int pos = _rs.getRow ();
        _rs.last ();
        // On an empty result, last finds no row and getRow gives 0, so the size is 0.
        int size = _rs.getRow ();
        // Example: on row 3 of 10, pos is 3, size becomes 10, and absolute(3) puts the cursor back
        // on row 3.
        if (pos == 0)
            _rs.beforeFirst ();
        else
            _rs.absolute (pos);
        return size;
    }

    public void close ()
    {
        if (_closed)
            return;
        _closed = true;
        // _closed is already set, so if a batched result leads back here, that call returns at
        // once instead of looping.
        if (_batched != null)
            for (Iterator itr = _batched.values ().iterator ();
                itr.hasNext ();)
            {
                Result res = (Result) itr.next ();
                if (res != this)
                    res.close ();
            }
        // Each close has its own try, so a failure in one still lets the later ones run; the
        // errors are dropped.
        try
        {
            _rs.close ();
        }
        catch (SQLException se)
        {
        }
        try
        {
            // The statement and the connection may be null; the ResultSet is closed without a null
            // check.
            if (_stmnt != null)
                _stmnt.close ();
        }
        catch (SQLException se)
        {
        }
        try
        {
            if (_conn != null)
                _conn.close ();
        }
        catch (SQLException se)
        {
        }
    }

    public boolean wasNull ()
        throws SQLException
    {
        return _rs.wasNull ();
    }

    /**
     * Whether the id is a column number in range, or a column or label
     * the ResultSet holds.
     */
    public boolean contains (Object id)
    {
        try
        {
            // Numbers are checked against the 1-based column count: with 5 columns, 1 through 5
            // are contained, while 0 and 6 are not.
            if (id instanceof Number)
            {
                int idx = ((Number) id).intValue ();
                return idx > 0 && idx <= _rs.getMetaData ().getColumnCount ();
            }
            if (_labels == null)
            {
                ResultSetMetaData meta = _rs.getMetaData ();
                _labels = new HashSet ();
                for (int i = 1; i <= meta.getColumnCount (); i++)
                    _labels.add (meta.getColumnLabel (i).toUpperCase ());
            }
            // Columns match by name and any other id by its string form, both upper-cased, so "id"
            // matches a label "ID".
            String name = (id instanceof Column) ? ((Column) id).getName ()
                : String.valueOf (id);
            return _labels.contains (name.toUpperCase ());
        }
        catch (SQLException se)
        {
            // A metadata failure is reported as not contained instead of being thrown.
            return false;
        }
    }

    /**
     * Return the 1-based column of the given id.
     */
    protected int findObject (Object id)
        throws SQLException
    {
        // A number is used as the column with no range check, so a bad index fails only when the
        // value is read.
        if (id instanceof Number)
            return ((Number) id).intValue ();
        // findColumn throws SQLException when the ResultSet has no column of that name.
        if (id instanceof Column)
            return _rs.findColumn (((Column) id).getName ());
        return _rs.findColumn (String.valueOf (id));
    }

    public boolean getBoolean (Object id)
        throws SQLException
    {
        // Like every typed getter below, this resolves the column and then lets the dictionary
        // read it from the current row.
        return _dict.getBoolean (_rs, findObject (id));
    }

    public byte getByte (Object id)
        throws SQLException
    {
        return _dict.getByte (_rs, findObject (id));
    }

    public char getChar (Object id)
        throws SQLException
    {
        return _dict.getChar (_rs, findObject (id));
    }

    public short getShort (Object id)
        throws SQLException
    {
        return _dict.getShort (_rs, findObject (id));
    }

    public int getInt (Object id)
        throws SQLException
    {
        return _dict.getInt (_rs, findObject (id));
    }

    public long getLong (Object id)
        throws SQLException
    {
        return _dict.getLong (_rs, findObject (id));
    }

    public float getFloat (Object id)
        throws SQLException
    {
        return _dict.getFloat (_rs, findObject (id));
    }

    public double getDouble (Object id)
        throws SQLException
    {
        return _dict.getDouble (_rs, findObject (id));
    }

    public String getString (Object id)
        throws SQLException
    {
        int col = findObject (id);
        // Only a Column id carries a SQL type, so a number or a label always takes the plain
        // string path, even for a CLOB column.
        if (isClob (id))
            return _dict.getClobString (_rs, col);
        return _dict.getString (_rs, col);
    }

    public BigDecimal getBigDecimal (Object id)
        throws SQLException
    {
        return _dict.getBigDecimal (_rs, findObject (id));
    }

    public byte[] getBytes (Object id)
        throws SQLException
    {
        return _dict.getBytes (_rs, findObject (id));
    }

    public Timestamp getTimestamp (Object id)
        throws SQLException
    {
        // A null calendar leaves the choice of time zone to the dictionary.
        return _dict.getTimestamp (_rs, findObject (id), null);
    }

    public Date getDate (Object id)
        throws SQLException
    {
        return _dict.getDate (_rs, findObject (id));
    }

    public Object getObject (Object id, Map map)
        throws SQLException
    {
        return _dict.getObject (_rs, findObject (id), map);
    }

    /**
     * The primitive and wrapper types read a primitive, box it, and break to the wasNull check at
     * the end. Every other type returns the dictionary's value directly, with no wasNull check.
     */
    public Object getObject (Object id, int metaType, Object arg)
        throws SQLException
    {
        int col = findObject (id);
        Object val;
        switch (metaType)
        {
            case JDBCTypes.TYPE_BOOLEAN:
            case JDBCTypes.TYPE_BOOLEAN_OBJ:
                // Example: a SQL NULL in a boolean column reads as false here, and the wasNull
                // check at the end then turns it into null.
                val = (_dict.getBoolean (_rs, col)) ? Boolean.TRUE
                    : Boolean.FALSE;
                break;
            case JDBCTypes.TYPE_BYTE:
            case JDBCTypes.TYPE_BYTE_OBJ:
                val = new Byte (_dict.getByte (_rs, col));
                break;
            case JDBCTypes.TYPE_CHAR:
            case JDBCTypes.TYPE_CHAR_OBJ:
                val = new Character (_dict.getChar (_rs, col));
                break;
            case JDBCTypes.TYPE_DOUBLE:
            case JDBCTypes.TYPE_DOUBLE_OBJ:
                val = new Double (_dict.getDouble (_rs, col));
                break;
            case JDBCTypes.TYPE_FLOAT:
            case JDBCTypes.TYPE_FLOAT_OBJ:
                val = new Float (_dict.getFloat (_rs, col));
                break;
            case JDBCTypes.TYPE_INT:
            case JDBCTypes.TYPE_INT_OBJ:
                val = new Integer (_dict.getInt (_rs, col));
                break;
            case JDBCTypes.TYPE_LONG:
            case JDBCTypes.TYPE_LONG_OBJ:
                val = new Long (_dict.getLong (_rs, col));
                break;
            case JDBCTypes.TYPE_SHORT:
            case JDBCTypes.TYPE_SHORT_OBJ:
                val = new Short (_dict.getShort (_rs, col));
                break;
            case JDBCTypes.TYPE_NUMBER:
            case JDBCTypes.TYPE_BIGDECIMAL:
                return _dict.getBigDecimal (_rs, col);
            case JDBCTypes.TYPE_BIGINTEGER:
                return _dict.getBigInteger (_rs, col);
            case JDBCTypes.TYPE_STRING:
                // Goes through getString, so a CLOB or LONGVARCHAR Column id still takes the CLOB
                // path; the column is looked up again there.
                return getString (id);
            case JDBCTypes.TYPE_DATE:
                return _dict.getDate (_rs, col);
            case JDBCTypes.TYPE_LOCALE:
                return _dict.getLocale (_rs, col);
            case JDBCTypes.TYPE_SQL_ARRAY:
                return _dict.getArray (_rs, col);
            case JDBCTypes.TYPE_ASCII_STREAM:
                return _dict.getAsciiStream (_rs, col);
            case JDBCTypes.TYPE_BINARY_STREAM:
                return _dict.getBinaryStream (_rs, col);
            case JDBCTypes.TYPE_BLOB:
                return _dict.getBlob (_rs, col);
            case JDBCTypes.TYPE_BYTES:
                return _dict.getBytes (_rs, col);
            case JDBCTypes.TYPE_CHAR_STREAM:
                return _dict.getCharacterStream (_rs, col);
            case JDBCTypes.TYPE_CLOB:
                return _dict.getClob (_rs, col);
            case JDBCTypes.TYPE_SQL_DATE:
                // Here and for TIME and TIMESTAMP, arg is cast to Calendar, and for REF it is cast
                // to Map; an arg of another type throws ClassCastException.
                return _dict.getDate (_rs, col, (Calendar) arg);
            case JDBCTypes.TYPE_REF:
                return _dict.getRef (_rs, col, (Map) arg);
            case JDBCTypes.TYPE_TIME:
                return _dict.getTime (_rs, col, (Calendar) arg);
            case JDBCTypes.TYPE_TIMESTAMP:
                return _dict.getTimestamp (_rs, col, (Calendar) arg);
            case JDBCTypes.TYPE_OBJECT:
                // A Column id is read as a blob object, while a number or a label gets the
                // driver's plain object.
                if (id instanceof Column)
                    return _dict.getBlobObject (_rs, col);
                return _dict.getObject (_rs, col, null);
            default:
                // Unknown meta types are read as blob objects only for Column ids whose SQL type
                // is BLOB or VARBINARY.
                if (id instanceof Column && (((Column) id).getType () == Types.BLOB
                    || ((Column) id).getType () == Types.VARBINARY))
                    return _dict.getBlobObject (_rs, col);
                return _dict.getObject (_rs, col, null);
        }
        // wasNull refers to the last read, which is the primitive read in the case just taken.
        return (_rs.wasNull ()) ? null : val;
    }

    /**
     * Whether the id is a CLOB or LONGVARCHAR column.
     */
    private static boolean isClob (Object id)
    {
        // Numbers and labels are never treated as CLOBs, since they carry no type.
        return id instanceof Column && (((Column) id).getType () == Types.CLOB
            || ((Column) id).getType () == Types.LONGVARCHAR);
    }

    public Result getBatchedResult (Object key)
    {
        // Null both when no result was ever batched and when the key is missing.
        return (_batched == null) ? null : (Result) _batched.get (key);
    }

    public Result removeBatchedResult (Object key)
    {
        // The removed result is not closed, and close no longer reaches it.
        return (_batched == null) ? null : (Result) _batched.remove (key);
    }

    public void addBatchedResult (Object key, Result res)
    {
        if (_batched == null)
            _batched = new HashMap ();
        // A second add with the same key replaces the earlier result, and close then no longer
        // reaches that earlier one.
        _batched.put (key, res);
    }

    public void addProcessedData (Object key, Object data)
    {
        if (_processed == null)
            _processed = new HashMap ();
        // A second add with the same key replaces the earlier data.
        _processed.put (key, data);
    }

    public Object getProcessedData (Object key)
    {
        return (_processed == null) ? null : _processed.get (key);
    }
}
