/*
 * Exposes the rows of a select as a sequence of persistent instances. open runs the select through
 * the store manager, next and absolute move the cursor, and getResultObject has the store load an
 * instance of the mapping from the current row. The result is held from open until close, and
 * reset reopens it. The cursor methods, and size in last-row mode, need open to have been called
 * first.
 */
package kodo.jdbc.runtime;

import com.belridex.rop.ResultObjectProvider;

import java.sql.ResultSet;
import java.sql.SQLException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.jdbc.sql.SelectResult;

/**
 * Provides the instances of a mapping that a select finds, one per row.
 */
public class InstanceResultObjectProvider
    implements ResultObjectProvider
{
    private final Select _sel;
    private final ClassMapping _mapping;
    private final JDBCStoreManager _store;
    private final JDBCFetchConfiguration _fetch;
    private SelectResult _res = null;
    private int _size = -1;

    public InstanceResultObjectProvider (Select sel, ClassMapping mapping,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
    {
        _sel = sel;
        _mapping = mapping;
        _store = store;
        _fetch = fetch;
    }

    /**
     * Random access needs a scrollable result set.
     */
    public boolean supportsRandomAccess ()
    {
        // A type of -1 on the select means it has none of its own, so the fetch configuration's
        // type is used. If that is -1 as well, random access is refused.
        int type = _sel.getResultSetType ();
        if (type == -1)
            type = _fetch.getResultSetType ();
        return type != -1 && type != ResultSet.TYPE_FORWARD_ONLY;
    }

    public void open ()
        throws SQLException
    {
        _res = _store.getResult (_sel, _fetch);
    }

    public Object getResultObject ()
        throws SQLException
    {
        return _store.load (_mapping, _fetch, _res);
    }

    public boolean next ()
        throws SQLException
    {
        return _res.next ();
    }

    public boolean absolute (int pos)
        throws SQLException
    {
        return _res.absolute (pos);
    }

    /**
     * The size by the fetch's LRS mode: a count query, the last row, or
     * unknown.
     */
    public int size ()
        throws SQLException
    {
        // -1 marks a size not found yet. Once a size is found it is cached, and reset does not
        // clear it.
        if (_size == -1)
        {
            switch (_fetch.getLRSSize ())
            {
                case 2:
                    _size = _store.getCount (_sel);
                    break;
                // Mode 1 asks the open result for its size, so the result must already be open.
                case 1:
                    _size = _res.size ();
                    break;
                default:
                    // An unknown size is reported as Integer.MAX_VALUE and is not cached, so each
                    // call reads the fetch mode again.
                    return Integer.MAX_VALUE;
            }
        }
        return _size;
    }

    public void reset ()
        throws SQLException
    {
        close ();
        open ();
    }

    public void close ()
    {
        if (_res != null)
            _res.close ();
        _res = null;
    }

    public void handleCheckedException (Exception e)
    {
        // Unchecked exceptions pass through unchanged; checked ones are wrapped as data store
        // exceptions.
        if (e instanceof RuntimeException)
            throw (RuntimeException) e;
        throw SQLExceptions.getDataStore (e);
    }
}
