package kodo.jdbc.schema;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.belridex.meta.SourceTracker;

/**
 * A table: its columns in order, primary key, foreign keys and indexes.
 * Its names are those of its columns. Tables are equal only to
 * themselves.
 */
public class Table
    extends NameSet
    implements Comparable, SourceTracker
{
    private final String _name;
    private final Schema _schema;
    /**
     * A column's position in this list always equals its index; removeColumn renumbers the columns
     * after the one removed.
     */
    private final List _cols = new ArrayList ();
    private final List _fks = new ArrayList ();
    private final List _idxs = new ArrayList ();
    private PrimaryKey _pk = null;
    private File _source = null;

    public Table (String name, Schema schema)
    {
        _name = name;
        _schema = schema;
    }

    public String getName ()
    {
        return _name;
    }

    /**
     * The name, prefixed by the schema name when there is one.
     */
    public String getFullName ()
    {
        Schema schema = getSchema ();
        if (schema == null || schema.getName () == null)
            return getName ();
        return schema.getName () + "." + getName ();
    }

    public Schema getSchema ()
    {
        return _schema;
    }

    /**
     * The file this table was read from or is to be written to.
     */
    public File getSourceFile ()
    {
        return _source;
    }

    public void setSourceFile (File source)
    {
        _source = source;
    }

    /**
     * The columns in index order.
     */
    public Column[] getColumns ()
    {
        return (Column[]) _cols.toArray (new Column[_cols.size ()]);
    }

    /**
     * The auto-increment columns.
     */
    public Column[] getAutoIncrementColumns ()
    {
        List auto = new ArrayList ();
        for (Iterator itr = _cols.iterator (); itr.hasNext ();)
        {
            Column col = (Column) itr.next ();
            if (col.isAutoIncrement ())
                auto.add (col);
        }
        return (Column[]) auto.toArray (new Column[auto.size ()]);
    }

    /**
     * The column of the given name, or null.
     */
    public Column getColumn (String name)
    {
        if (name == null)
            return null;
        for (Iterator itr = _cols.iterator (); itr.hasNext ();)
        {
            Column col = (Column) itr.next ();
            if (col.getName ().equalsIgnoreCase (name))
                return col;
        }
        return null;
    }

    /**
     * Add a column, made through the group's <code>newColumn</code>.
     * A name the table already holds is refused.
     */
    public Column addColumn (String name)
    {
        // The name is checked before the column is made, so a refused name leaves the table
        // unchanged.
        addName (name, true);
        SchemaGroup group = getSchemaGroup ();
        Column col = (group == null) ? new Column (name, this)
            : group.newColumn (name, this);
        // Its index is its position, taken before the add.
        col.setIndex (_cols.size ());
        _cols.add (col);
        return col;
    }

    /**
     * Add a column like the given one of another table: same name, type,
     * size, digits, default and nullability.
     */
    public Column importColumn (Column col)
    {
        if (col == null)
            return null;
        Column copy = addColumn (col.getName ());
        copy.setType (col.getType ());
        copy.setTypeName (col.getTypeName ());
        copy.setSize (col.getSize ());
        copy.setDecimalDigits (col.getDecimalDigits ());
        copy.setDefault (col.getDefault ());
        copy.setNotNull (col.isNotNull ());
        return copy;
    }

    /**
     * Remove the given column, with the indexes and foreign keys that use
     * it; it leaves the primary key.
     */
    public boolean removeColumn (Column col)
    {
        if (col == null || !_cols.contains (col) || col.getTable () != this)
            return false;

        // The primary key stays, minus this column.
        if (_pk != null)
            _pk.removeColumn (col);
        Index[] idxs = getIndexes ();
        for (int i = 0; i < idxs.length; i++)
            if (idxs[i].containsColumn (col))
                removeIndex (idxs[i]);
        SchemaGroup group = getSchemaGroup ();
        // Outside a group, only this table's own foreign keys are checked.
        Table[] tables = (group == null) ? new Table[]{ this }
            : group.getTables ();
        for (int i = 0; i < tables.length; i++)
        {
            ForeignKey[] fks = tables[i].getForeignKeys ();
            for (int j = 0; j < fks.length; j++)
                if (fks[j].containsColumn (col)
                    || fks[j].containsPrimaryKeyColumn (col)
                    || fks[j].containsConstantPrimaryKeyColumn (col))
                    tables[i].removeForeignKey (fks[j]);
        }

        // Removal is by position, which relies on the index invariant. Example: removing index 1
        // of 4 moves the columns at 2 and 3 to 1 and 2.
        _cols.remove (col.getIndex ());
        for (int i = col.getIndex (); i < _cols.size (); i++)
            ((Column) _cols.get (i)).setIndex (i);
        removeName (col.getName ());
        return true;
    }

    public PrimaryKey getPrimaryKey ()
    {
        return _pk;
    }

    /**
     * Add an unnamed primary key, replacing any other.
     */
    public PrimaryKey addPrimaryKey ()
    {
        return addPrimaryKey (null);
    }

    /**
     * Add a primary key, replacing any other.
     */
    public PrimaryKey addPrimaryKey (String name)
    {
        if (_pk != null)
        {
            // The old key is emptied and its name released before the new one is registered.
            _pk.setColumns (null);
            removeConstraintName (_pk.getName ());
        }
        _pk = new PrimaryKey (name, this);
        addConstraintName (name);
        return _pk;
    }

    /**
     * Remove the primary key and the foreign keys that join to it.
     */
    public boolean removePrimaryKey ()
    {
        if (_pk == null)
            return false;
        PrimaryKey pk = _pk;
        // The name is read before pk.remove, so it can be released after.
        String name = pk.getName ();
        pk.remove ();
        _pk = null;
        removeConstraintName (name);
        return true;
    }

    /**
     * The foreign key of the given name, or null.
     */
    public ForeignKey getForeignKey (String name)
    {
        return (ForeignKey) find (_fks, name);
    }

    public ForeignKey[] getForeignKeys ()
    {
        return (ForeignKey[]) _fks.toArray (new ForeignKey[_fks.size ()]);
    }

    public ForeignKey addForeignKey ()
    {
        return addForeignKey (null);
    }

    public ForeignKey addForeignKey (String name)
    {
        ForeignKey fk = new ForeignKey (name, this);
        _fks.add (fk);
        addConstraintName (name);
        return fk;
    }

    public boolean removeForeignKey (ForeignKey fk)
    {
        // Removal is by identity, so an equal constraint of another table is never taken out.
        if (!removeSame (_fks, fk))
            return false;
        removeConstraintName (fk.getName ());
        fk.remove ();
        return true;
    }

    public Index[] getIndexes ()
    {
        return (Index[]) _idxs.toArray (new Index[_idxs.size ()]);
    }

    /**
     * The index of the given name, or null.
     */
    public Index getIndex (String name)
    {
        return (Index) find (_idxs, name);
    }

    public Index addIndex (String name)
    {
        Index idx = new Index (name, this);
        _idxs.add (idx);
        addConstraintName (name);
        return idx;
    }

    public boolean removeIndex (Index idx)
    {
        if (!removeSame (_idxs, idx))
            return false;
        removeConstraintName (idx.getName ());
        idx.remove ();
        return true;
    }

    public int compareTo (Object other)
    {
        // Ordered by full name without regard to case. Two distinct tables of the same full name
        // compare as 0, though they are never equal.
        return getFullName ().compareToIgnoreCase
            (((Table) other).getFullName ());
    }

    public String toString ()
    {
        return getFullName ();
    }

    /**
     * The position of the given foreign key in this table, or -1.
     */
    int indexOf (ForeignKey fk)
    {
        for (int i = 0; i < _fks.size (); i++)
            if (_fks.get (i) == fk)
                return i;
        return -1;
    }

    /**
     * This table's columns named like the given ones.
     */
    public Column[] getColumns (Column[] cols)
    {
        // An entry is null for a name this table lacks.
        Column[] mine = new Column[cols.length];
        for (int i = 0; i < cols.length; i++)
            mine[i] = getColumn (cols[i].getName ());
        return mine;
    }

    /**
     * Copy the foreign keys of the given table of another group whose
     * primary key tables this group holds.
     */
    void copyForeignKeys (Table table)
    {
        SchemaGroup group = getSchemaGroup ();
        ForeignKey[] fks = table.getForeignKeys ();
        for (int i = 0; i < fks.length; i++)
        {
            Table pkTable = fks[i].getPrimaryKeyTable ();
            // The target is looked up in this group by full name, never taken from the other
            // group.
            Table to = (pkTable == null || group == null) ? null
                : group.findTable (pkTable.getFullName ());
            // Keys with no target here, or whose name this table already holds, are skipped, so a
            // second copy adds no named key again. Unnamed keys are always added.
            if (to == null || (fks[i].getName () != null
                && getForeignKey (fks[i].getName ()) != null))
                continue;
            ForeignKey fk = addForeignKey (fks[i].getName ());
            fk.setDeleteAction (fks[i].getDeleteAction ());
            fk.setDeferred (fks[i].isDeferred ());
            // Both sides are matched by column name, in this table and in the target.
            fk.setJoins (getColumns (fks[i].getColumns ()),
                to.getColumns (fks[i].getPrimaryKeyColumns ()));
            Column[] consts = fks[i].getConstantPrimaryKeyColumns ();
            for (int j = 0; j < consts.length; j++)
                fk.joinConstant (fks[i].getConstant (consts[j]),
                    to.getColumn (consts[j].getName ()));
        }
    }

    private SchemaGroup getSchemaGroup ()
    {
        return (getSchema () == null) ? null : getSchema ().getSchemaGroup ();
    }

    private void addConstraintName (String name)
    {
        // Constraint names are kept in the group, since the table's own names are its columns.
        if (getSchemaGroup () != null)
            getSchemaGroup ().addName (name, false);
    }

    private void removeConstraintName (String name)
    {
        if (getSchemaGroup () != null)
            getSchemaGroup ().removeName (name);
    }

    /**
     * Find a constraint by name; constraints are kept by identity, since
     * any two of them are equal.
     */
    private static Constraint find (List list, String name)
    {
        // A null name finds nothing, not even an unnamed constraint.
        if (name == null)
            return null;
        for (Iterator itr = list.iterator (); itr.hasNext ();)
        {
            Constraint c = (Constraint) itr.next ();
            if (name.equalsIgnoreCase (c.getName ()))
                return c;
        }
        return null;
    }

    private static boolean removeSame (List list, Object o)
    {
        for (Iterator itr = list.iterator (); itr.hasNext ();)
        {
            if (itr.next () == o)
            {
                itr.remove ();
                return true;
            }
        }
        return false;
    }
}
