package kodo.jdbc.schema;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import serp.util.Localizer;

public class PrimaryKey
    extends Constraint {

    private final static Localizer _loc = Localizer.forPackage(PrimaryKey.class);
    
    /**
     * The columns of this primary key. The tree set keeps them unique
     * and ordered.
     */
    private final Set _colSet = new TreeSet();
    private boolean _logical = false;
    private Column[] _cols = null;

    public PrimaryKey(String name, Table table) {
        super(name, table);
    }

    /**
     * The order matters. Referencing foreign keys go first so none point at a removed key. Then
     * the columns lose their primary-key flag. The superclass removal runs last.
     */
    void remove() {
        // first remove any foreign keys that reference this primary key
        ForeignKey[] fks = getTable().getSchema().getSchemaGroup().
            findExportedForeignKeys(this);
        for (int i = 0; i < fks.length; i++)
            fks[i].getTable().removeForeignKey(fks[i]);

        // unset columns so that they no longer refer to this
        // pk
        setColumns(null);

        super.remove();
    }

    /**
     * Whether this is a logical primary key. The default is <code>false</code>.
     * The columns of a logical primary key are not made non-nullable.
     */
    public boolean isLogical() {
        return _logical;
    }

    /**
     * Whether this is a logical primary key. The default is <code>false</code>.
     * The columns of a logical primary key are not made non-nullable.
     */
    public void setLogical(boolean logical) {
        _logical = logical;
    }

    /**
     * The columns that this primary key is over.
     */
    public Column[] getColumns() {
        // The array is built lazily and cached. Every mutator sets it to null to force a rebuild.
        // Callers share the cached array, and its order is the tree set's ordering.
        if (_cols == null)
            _cols = (Column[]) _colSet.toArray(new Column[_colSet.size()]);
        return _cols;
    }
    
    /**
     * The columns that this primary key is over.
     */
    public void setColumns(Column[] cols) {
        // remove current columns
        Column[] cur = getColumns();
        for (int i = 0; i < cur.length; i++)
            removeColumn(cur[i]);
        // A null argument leaves the key with no columns.
        if (cols != null)
        {
            for (int i = 0; i < cols.length; i++)
                addColumn(cols[i]);
        }
    }

    /**
     * Add a column to this primary key.
     */
    public void addColumn(Column col) {
        // A null column is silently ignored.
        if (col == null)
            return;

        // perform some checks
        if (col.getTable() != getTable()) {
            throw new IllegalArgumentException(_loc.get("table-mismatch",
                new Object[]{ col.getTable(), getTable() }));
        }

        // The flags are set even if the column is already present. The tree set then keeps a
        // single entry. Only the primary-key flag is cleared on removal, never not-null.
        col.setPrimaryKey(true);
        if (!_logical)
            col.setNotNull(true);
        _colSet.add(col);
        _cols = null;
    }

    /**
     * Remove a column from this primary key.
     */
    public boolean removeColumn(Column col) {
        // Matches by identity rather than through the set's ordering, so only this exact column
        // instance is removed.
        for(Iterator itr = _colSet.iterator(); itr.hasNext();)
        {
            Column rem = (Column) itr.next();
            if (rem == col)
            {
                rem.setPrimaryKey(false);
                itr.remove();
                _cols = null;
                return true;
            }
        }
        return false;
    }
    
    public boolean containsColumn(Column col) {
        for (Iterator itr = _colSet.iterator(); itr.hasNext();)
        {
            // Identity check, consistent with removeColumn.
            if (itr.next() == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reference the columns of this table to this primary key. This will
     * modify the flags on the columns.
     */
    public void refColumns() {
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].ref(3);
    }

    /**
     * Unreference the columns.
     */
    public void derefColumns() {
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].deref();
    }
    
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof PrimaryKey))
            return false;
        
        // Two keys are equal only if the superclass also reports equality and their columns match
        // by position.
        if (!super.equals(other))
            return false;
        
        return columnsMatch(((PrimaryKey) other).getColumns());
    }
    
    public boolean columnsMatch(Column[] pkCols) {
        Column[] cols = getColumns();
        if (cols.length != pkCols.length)
            return false;
        
        for (int i = 0; i < cols.length; i++)
        {
            // Full names are compared without regard to case, in each array's order. For example,
            // T.A,T.B matches t.a,t.b but not t.b,t.a.
            if (!cols[i].getFullName().equalsIgnoreCase(pkCols[i].getFullName()))
                return false;
        }
        return true;
    }
}
