package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * An index over columns of a table, unique or not.
 */
public class Index
    extends Constraint
{
    private final List _cols = new ArrayList ();
    private boolean _unique = false;

    public Index (String name, Table table)
    {
        super (name, table);
    }

    /**
     * Indexes are always made in the database.
     */
    public boolean isLogical ()
    {
        return false;
    }

    public boolean isUnique ()
    {
        return _unique;
    }

    public void setUnique (boolean unique)
    {
        _unique = unique;
    }

    /**
     * The indexed columns, in order.
     */
    public Column[] getColumns ()
    {
        // A new array on each call, so changing it leaves the index unchanged.
        return (Column[]) _cols.toArray (new Column[_cols.size ()]);
    }

    public void setColumns (Column[] cols)
    {
        // This replaces the columns. Nulls and repeats are dropped, so {a, b, a} keeps {a, b}.
        _cols.clear ();
        if (cols != null)
            for (int i = 0; i < cols.length; i++)
                if (cols[i] != null && !containsColumn (cols[i]))
                    _cols.add (cols[i]);
    }

    /**
     * Whether the given column is indexed.
     */
    public boolean containsColumn (Column col)
    {
        // Compares by identity, so a same-named column of another table is not contained.
        for (int i = 0; i < _cols.size (); i++)
            if (_cols.get (i) == col)
                return true;
        return false;
    }

    /**
     * Whether the given columns are this index's, in order, by full
     * name without regard to case.
     */
    public boolean columnsMatch (Column[] cols)
    {
        return ForeignKey.namesMatch (getColumns (), cols);
    }
}
