package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.jdbc.sql.SelectResult;
import kodo.query.ResultPacker;

/**
 * Provides the rows of a query result clause, each packed from the values
 * it loads.
 */
class ProjectionResultObjectProvider
    implements ResultObjectProvider
{
    private final Select _sel;
    private final JDBCValue[] _vals;
    private final ResultPacker _packer;
    private final JDBCStoreManager _store;
    private final JDBCFetchConfiguration _fetch;
    private SelectResult _res = null;

    public ProjectionResultObjectProvider (Select sel, JDBCValue[] vals,
        ResultPacker packer, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
    {
        _sel = sel;
        _vals = vals;
        _packer = packer;
        _store = store;
        _fetch = fetch;
    }

    public boolean supportsRandomAccess ()
    {
        return false;
    }

    public void open ()
        throws SQLException
    {
        _res = _store.getResult (_sel, _fetch);
    }

    public Object getResultObject ()
        throws SQLException
    {
        final Object[] row = new Object[_vals.length];
        for (int i = 0; i < row.length; i++)
            row[i] = _vals[i].load (_res, _store, _fetch);
        return _packer.pack (new ResultPacker.Result ()
        {
            public Object get (int idx)
            {
                return row[idx];
            }
        });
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

    public int size ()
    {
        return Integer.MAX_VALUE;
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
        if (e instanceof RuntimeException)
            throw (RuntimeException) e;
        throw SQLExceptions.getDataStore (e);
    }
}
