package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key: local columns joined to primary key columns of another
 * table, in parallel, plus primary key columns joined to constants.
 * The delete action is 1 (none: a logical key, not made in the database),
 * 2 (restrict), 3 (cascade), 4 (null) or 5 (default); new keys are
 * logical until given another.
 */
public class ForeignKey
    extends Constraint
{
    /**
     * _cols and _pkCols are parallel: index i of each is one join. _constPkCols and _consts are
     * paired the same way.
     */
    private final List _cols = new ArrayList ();
    private final List _pkCols = new ArrayList ();
    private final List _constPkCols = new ArrayList ();
    private final List _consts = new ArrayList ();
    /**
     * Starts logical until another delete action is set.
     */
    private int _action = 1;

    public ForeignKey (String name, Table table)
    {
        super (name, table);
    }

    public int getDeleteAction ()
    {
        return _action;
    }

    public void setDeleteAction (int action)
    {
        _action = action;
    }

    /**
     * Logical keys (delete action none) are not made in the database.
     */
    public boolean isLogical ()
    {
        return _action == 1;
    }

    /**
     * The position of this key among its table's foreign keys.
     */
    public int getIndex ()
    {
        // -1 when the key belongs to no table.
        return (getTable () == null) ? -1 : getTable ().indexOf (this);
    }

    /**
     * The local columns, parallel to {@link #getPrimaryKeyColumns}.
     */
    public Column[] getColumns ()
    {
        return toArray (_cols);
    }

    /**
     * The joined primary key columns, parallel to {@link #getColumns}.
     */
    public Column[] getPrimaryKeyColumns ()
    {
        return toArray (_pkCols);
    }

    /**
     * The primary key columns joined to constants.
     */
    public Column[] getConstantPrimaryKeyColumns ()
    {
        return toArray (_constPkCols);
    }

    /**
     * The primary key column the given local column joins to, or null.
     */
    public Column getPrimaryKeyColumn (Column local)
    {
        // Looked up by identity, not by name.
        int idx = indexOf (_cols, local);
        return (idx == -1) ? null : (Column) _pkCols.get (idx);
    }

    /**
     * The local column joined to the given primary key column, or null.
     */
    public Column getColumn (Column pk)
    {
        int idx = indexOf (_pkCols, pk);
        return (idx == -1) ? null : (Column) _cols.get (idx);
    }

    /**
     * The constant the given primary key column is joined to, or null.
     */
    public Object getConstant (Column pk)
    {
        int idx = indexOf (_constPkCols, pk);
        return (idx == -1) ? null : _consts.get (idx);
    }

    public boolean containsColumn (Column col)
    {
        return indexOf (_cols, col) != -1;
    }

    public boolean containsPrimaryKeyColumn (Column col)
    {
        return indexOf (_pkCols, col) != -1;
    }

    public boolean containsConstantPrimaryKeyColumn (Column col)
    {
        return indexOf (_constPkCols, col) != -1;
    }

    /**
     * Join the given local column to a primary key column, replacing the
     * join of either.
     */
    public void join (Column local, Column pk)
    {
        // Each column joins at most once. With a joined to x, joining a to y drops a to x, and
        // joining b to y then drops a to y.
        unjoin (_cols, local);
        unjoin (_pkCols, pk);
        _cols.add (local);
        _pkCols.add (pk);
    }

    /**
     * Join the given primary key column to a constant.
     */
    public void joinConstant (Object val, Column pk)
    {
        // Joining a column again replaces its old constant.
        int idx = indexOf (_constPkCols, pk);
        if (idx != -1)
        {
            _constPkCols.remove (idx);
            _consts.remove (idx);
        }
        _constPkCols.add (pk);
        _consts.add (val);
    }

    /**
     * Replace the column joins with the given parallel arrays.
     */
    public void setJoins (Column[] cols, Column[] pkCols)
    {
        _cols.clear ();
        _pkCols.clear ();
        // A null cols array just clears the joins. pkCols must be at least as long as cols, and
        // repeated columns keep only their last join.
        if (cols != null)
            for (int i = 0; i < cols.length; i++)
                join (cols[i], pkCols[i]);
    }

    /**
     * Replace the constant joins with the given parallel arrays.
     */
    public void setConstantJoins (Object[] vals, Column[] pkCols)
    {
        _consts.clear ();
        _constPkCols.clear ();
        // vals must be at least as long as pkCols.
        if (pkCols != null)
            for (int i = 0; i < pkCols.length; i++)
                joinConstant (vals[i], pkCols[i]);
    }

    /**
     * The table joined to, or null when there are no joins.
     */
    public Table getPrimaryKeyTable ()
    {
        // Taken from the first column join, else from the first constant join.
        if (!_pkCols.isEmpty ())
            return ((Column) _pkCols.get (0)).getTable ();
        if (!_constPkCols.isEmpty ())
            return ((Column) _constPkCols.get (0)).getTable ();
        return null;
    }

    /**
     * Reference the local columns, with foreign key priority.
     */
    public void refColumns ()
    {
        for (int i = 0; i < _cols.size (); i++)
            ((Column) _cols.get (i)).ref (1);
    }

    public void derefColumns ()
    {
        for (int i = 0; i < _cols.size (); i++)
            ((Column) _cols.get (i)).deref ();
    }

    /**
     * Whether this key makes the given joins, in any order: columns
     * compare by full name without regard to case.
     */
    public boolean columnsMatch (Column[] cols, Column[] pkCols,
        Column[] constPkCols)
    {
        // Null local or constant arrays count as empty. pkCols is read only when there are local
        // columns.
        if (cols == null)
            cols = new Column[0];
        if (constPkCols == null)
            constPkCols = new Column[0];
        if (cols.length != _cols.size ()
            || constPkCols.length != _constPkCols.size ())
            return false;
        for (int i = 0; i < cols.length; i++)
        {
            // Order-free: each given local column is found by name, then its joined column must
            // match pkCols[i].
            Column local = findByName (_cols, cols[i]);
            if (local == null || !namesMatch (new Column[]
                { getPrimaryKeyColumn (local) }, new Column[]{ pkCols[i] }))
                return false;
        }
        // Constant joins match by column only; their values are not compared.
        for (int i = 0; i < constPkCols.length; i++)
            if (findByName (_constPkCols, constPkCols[i]) == null)
                return false;
        return true;
    }

    /**
     * Whether the two arrays name the same columns in the same order.
     */
    static boolean namesMatch (Column[] cols, Column[] others)
    {
        // cols must not be null; a null others never matches.
        if (others == null || cols.length != others.length)
            return false;
        for (int i = 0; i < cols.length; i++)
            if (!cols[i].getFullName ().equalsIgnoreCase
                (others[i].getFullName ()))
                return false;
        return true;
    }

    private static Column findByName (List cols, Column col)
    {
        for (int i = 0; i < cols.size (); i++)
            if (namesMatch (new Column[]{ (Column) cols.get (i) },
                new Column[]{ col }))
                return (Column) cols.get (i);
        return null;
    }

    private static int indexOf (List cols, Column col)
    {
        // Identity, so two column objects with the same name are different entries.
        for (int i = 0; i < cols.size (); i++)
            if (cols.get (i) == col)
                return i;
        return -1;
    }

    private void unjoin (List cols, Column col)
    {
        int idx = indexOf (cols, col);
        if (idx != -1)
        {
            // The index found in either list is removed from both, so the column lists stay
            // parallel.
            _cols.remove (idx);
            _pkCols.remove (idx);
        }
    }

    private static Column[] toArray (List cols)
    {
        return (Column[]) cols.toArray (new Column[cols.size ()]);
    }
}
