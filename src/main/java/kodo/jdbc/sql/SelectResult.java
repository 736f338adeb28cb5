package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kodo.jdbc.schema.Column;

/**
 * Result implementation that can handle results from joined queries.
 */
public class SelectResult
    extends ResultSetResult {

    private final Select _select;
    private final List _ids;
    private int _pos = 0;


    /**
     *  Constructor. Parameters match superclass.
     */
    public SelectResult(Select sel, Connection conn, Statement stmnt,
        ResultSet rs, DBDictionary dict) {
        super(conn, stmnt, rs, dict);

        _select = sel;
        // Ids are matched by identity (==), not equals, against this list.
        _ids = sel.getSelects();
    }

    /**
     * @return true if the list of select ids contains obj else false.
     */
    public boolean contains(Object obj) {
        return _ids.contains(obj);
    }

    public boolean absolute(int row)
        throws SQLException {
        // Column lookup restarts from the first select on every row move.
        _pos = 0;
        return super.absolute(row);
    }

    public boolean next() 
        throws SQLException {
        _pos = 0;
        return super.next();
    }

    /**
     * Return the column number for the given id. 
     */
    protected int findObject(Object obj) throws SQLException {
        // Wrap the cursor after the last id so a second pass over the same row starts from the
        // first column.
        if (_pos == _ids.size())
            _pos = 0;
        // Fast path: ids are usually requested in select order, so a hit at the cursor advances it
        // and returns the 1-based JDBC column index, e.g. _pos 2 matching returns 3 and leaves
        // _pos at 3.
        if (_ids.get (_pos) == obj)
            return  ++_pos;

        // Primary key columns may be re-read just after use; look back at most three columns
        // without moving the cursor.
        if (obj instanceof Column && ((Column) obj).isPrimaryKey ()) {
            // for primary key columns, first search up to three
            // preceding columns for the matching id
            for (int i = _pos - 1; i >= 0 && i >= _pos -3; i--)
                if (_ids.get (i) == obj)
                    return i+1;
        }

        // search ahead
        for (int i = _pos + 1; i < _ids.size(); i++)
            if (_ids.get (i) == obj) {
                _pos = i;
                return  ++_pos;
            }

        // search before current elem
        for (int i = 0; i < _pos; i++)
            if (_ids.get (i) == obj)
                return  i + 1;

        // not selected
        throw new SQLException (obj.toString ());
    }
}
