/*
 * Stores the SET values and the WHERE conditions of one row in two maps that keep insertion order.
 * getSQL writes the statement text from those maps, and flush binds the values in the same order.
 * getSQL and flush must therefore be run on the same, unchanged row, so that each placeholder
 * meets its value. copy produces an independent snapshot for queuing.
 */
package kodo.jdbc.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * A row that builds its own parameterised INSERT, UPDATE or DELETE and
 * binds its values through the dictionary.
 */
public class RowImpl
    extends AbstractRow
{
    // column -> {value, type, arg}, in the order first set
    private final Map _sets = new LinkedHashMap ();
    /**
     * Conditions in the same {value, type, arg} form; a null value means IS NULL.
     */
    private final Map _wheres = new LinkedHashMap ();
    private Object _failed = null;
    /**
     * Left package-visible so that RowManagerImpl can set it when it makes a primary row.
     */
    KodoStateManager _sm = null;

    public RowImpl (Table table, int action)
    {
        super (table, action);
    }

    public KodoStateManager getPrimaryKey ()
    {
        return _sm;
    }

    public Object getFailedObject ()
    {
        return _failed;
    }

    public void setFailedObject (Object failed)
    {
        _failed = failed;
    }

    /**
     * Whether the row has anything to run: an UPDATE needs a SET value,
     * or a check (a failed object) with conditions.
     */
    public boolean isDirty ()
    {
        // A delete always counts as dirty. An update with no SET values and no failed object does
        // not.
        return getAction () == ACTION_DELETE || !_sets.isEmpty ()
            || (_failed != null && !_wheres.isEmpty ());
    }

    protected void setObjectInternal (Column col, Object val, int type,
        Object arg)
    {
        // A put on a column already present replaces its array but keeps the column's place in the
        // LinkedHashMap.
        _sets.put (col, new Object[] { val, new Integer (type), arg });
    }

    protected void whereObjectInternal (Column col, Object val, int type,
        Object arg)
    {
        _wheres.put (col, new Object[] { val, new Integer (type), arg });
    }

    /**
     * Return the SQL of this row, with a <code>?</code> per value.
     */
    public String getSQL (DBDictionary dict)
    {
        StringBuffer buf = new StringBuffer ();
        String table = dict.getFullName (getTable ());
        Iterator itr;
        switch (getAction ())
        {
            case ACTION_INSERT:
                // Column names and placeholders are built side by side: sets on A and B give
                // "INSERT INTO T (A, B) VALUES (?, ?)".
                buf.append ("INSERT INTO ").append (table).append (" (");
                StringBuffer vals = new StringBuffer ();
                for (itr = _sets.keySet ().iterator (); itr.hasNext ();)
                {
                    buf.append (((Column) itr.next ()).getName ());
                    vals.append ("?");
                    if (itr.hasNext ())
                    {
                        buf.append (", ");
                        vals.append (", ");
                    }
                }
                // Returning here means an insert never gets the WHERE part below.
                return buf.append (") VALUES (").append (vals).append (")").
                    toString ();
            case ACTION_UPDATE:
                buf.append ("UPDATE ").append (table).append (" SET ");
                // a check alone sets a matched column to itself
                if (_sets.isEmpty ())
                {
                    // Needs at least one condition, which isDirty ensures for this case; it gives,
                    // for example, "UPDATE T SET C = C WHERE C = ?".
                    String col = ((Column) _wheres.keySet ().iterator ().
                        next ()).getName ();
                    buf.append (col).append (" = ").append (col);
                }
                for (itr = _sets.keySet ().iterator (); itr.hasNext ();)
                {
                    buf.append (((Column) itr.next ()).getName ()).
                        append (" = ?");
                    if (itr.hasNext ())
                        buf.append (", ");
                }
                break;
            default:
                buf.append ("DELETE FROM ").append (table);
        }

        Map.Entry entry;
        for (itr = _wheres.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            // The first condition opens WHERE and each later one adds AND: conditions on A and B
            // give " WHERE A = ? AND B = ?".
            buf.append ((buf.indexOf (" WHERE ") == -1) ? " WHERE " : " AND ");
            buf.append (((Column) entry.getKey ()).getName ());
            // A null value writes no placeholder, and flush skips it to match.
            if (((Object[]) entry.getValue ())[0] == null)
                buf.append (" IS NULL");
            else
                buf.append (" = ?");
        }
        return buf.toString ();
    }

    /**
     * Bind the values of this row to the given statement, made from
     * {@link #getSQL}.
     */
    public void flush (PreparedStatement stmnt, DBDictionary dict)
        throws SQLException
    {
        // JDBC parameters start at 1: the SET values come first, then the conditions, in the order
        // getSQL wrote them.
        int idx = 1;
        Map.Entry entry;
        Object[] val;
        for (Iterator itr = _sets.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            val = (Object[]) entry.getValue ();
            toSQL ((Column) entry.getKey (), val[0], ((Integer) val[1]).
                intValue (), val[2], dict, stmnt, idx++);
        }
        for (Iterator itr = _wheres.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            val = (Object[]) entry.getValue ();
            // Null conditions were written as IS NULL, so they take no index here.
            if (val[0] != null)
                toSQL ((Column) entry.getKey (), val[0], ((Integer) val[1]).
                    intValue (), val[2], dict, stmnt, idx++);
        }
    }

    /**
     * Return a copy of this row with its current values.
     */
    RowImpl copy ()
    {
        // The maps are new, but they share the value arrays. Since a later set replaces the array,
        // changes to this row do not reach the copy.
        RowImpl row = new RowImpl (getTable (), getAction ());
        row._sets.putAll (_sets);
        row._wheres.putAll (_wheres);
        row._failed = _failed;
        row._sm = _sm;
        return row;
    }
}
