package kodo.jdbc.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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
    private Map _batched = null;
    private Map _processed = null;
    private Set _labels = null;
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
        int pos = _rs.getRow ();
        _rs.last ();
        int size = _rs.getRow ();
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
        if (_batched != null)
            for (Iterator itr = _batched.values ().iterator ();
                itr.hasNext ();)
            {
                Result res = (Result) itr.next ();
                if (res != this)
                    res.close ();
            }
        try
        {
            _rs.close ();
        }
        catch (SQLException se)
        {
        }
        try
        {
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
            String name = (id instanceof Column) ? ((Column) id).getName ()
                : String.valueOf (id);
            return _labels.contains (name.toUpperCase ());
        }
        catch (SQLException se)
        {
            return false;
        }
    }

    /**
     * Return the 1-based column of the given id.
     */
    protected int findObject (Object id)
        throws SQLException
    {
        if (id instanceof Number)
            return ((Number) id).intValue ();
        if (id instanceof Column)
            return _rs.findColumn (((Column) id).getName ());
        return _rs.findColumn (String.valueOf (id));
    }

    public boolean getBoolean (Object id)
        throws SQLException
    {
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

    public Object getObject (Object id, int metaType, Object arg)
        throws SQLException
    {
        int col = findObject (id);
        Object val;
        switch (metaType)
        {
            case 0:
            case 16:
                val = (_dict.getBoolean (_rs, col)) ? Boolean.TRUE
                    : Boolean.FALSE;
                break;
            case 1:
            case 17:
                val = new Byte (_dict.getByte (_rs, col));
                break;
            case 2:
            case 18:
                val = new Character (_dict.getChar (_rs, col));
                break;
            case 3:
            case 19:
                val = new Double (_dict.getDouble (_rs, col));
                break;
            case 4:
            case 20:
                val = new Float (_dict.getFloat (_rs, col));
                break;
            case 5:
            case 21:
                val = new Integer (_dict.getInt (_rs, col));
                break;
            case 6:
            case 22:
                val = new Long (_dict.getLong (_rs, col));
                break;
            case 8:
            case 23:
                val = new Short (_dict.getShort (_rs, col));
                break;
            case 7:
            case 24:
                return _dict.getBigDecimal (_rs, col);
            case 25:
                return _dict.getBigInteger (_rs, col);
            case 9:
                return getString (id);
            case 14:
                return _dict.getDate (_rs, col);
            case 26:
                return _dict.getLocale (_rs, col);
            case 1000:
                return _dict.getArray (_rs, col);
            case 1001:
                return _dict.getAsciiStream (_rs, col);
            case 1002:
                return _dict.getBinaryStream (_rs, col);
            case 1003:
                return _dict.getBlob (_rs, col);
            case 1004:
                return _dict.getBytes (_rs, col);
            case 1005:
                return _dict.getCharacterStream (_rs, col);
            case 1006:
                return _dict.getClob (_rs, col);
            case 1007:
                return _dict.getDate (_rs, col, (Calendar) arg);
            case 1009:
                return _dict.getRef (_rs, col, (Map) arg);
            case 1010:
                return _dict.getTime (_rs, col, (Calendar) arg);
            case 1011:
                return _dict.getTimestamp (_rs, col, (Calendar) arg);
            case 10:
                if (id instanceof Column)
                    return _dict.getBlobObject (_rs, col);
                return _dict.getObject (_rs, col, null);
            default:
                if (id instanceof Column && (((Column) id).getType () == 2004
                    || ((Column) id).getType () == -3))
                    return _dict.getBlobObject (_rs, col);
                return _dict.getObject (_rs, col, null);
        }
        return (_rs.wasNull ()) ? null : val;
    }

    /**
     * Whether the id is a CLOB (2005) or LONGVARCHAR (-1) column.
     */
    private static boolean isClob (Object id)
    {
        return id instanceof Column && (((Column) id).getType () == 2005
            || ((Column) id).getType () == -1);
    }

    public Result getBatchedResult (Object key)
    {
        return (_batched == null) ? null : (Result) _batched.get (key);
    }

    public Result removeBatchedResult (Object key)
    {
        return (_batched == null) ? null : (Result) _batched.remove (key);
    }

    public void addBatchedResult (Object key, Result res)
    {
        if (_batched == null)
            _batched = new HashMap ();
        _batched.put (key, res);
    }

    public void addProcessedData (Object key, Object data)
    {
        if (_processed == null)
            _processed = new HashMap ();
        _processed.put (key, data);
    }

    public Object getProcessedData (Object key)
    {
        return (_processed == null) ? null : _processed.get (key);
    }
}
