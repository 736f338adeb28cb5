package kodo.jdbc.schema;

/**
 *  A <code>Constraint</code> represents a constraint on a
 *  <code>Table</code>.
 */
public abstract class Constraint
    extends ReferenceCounter {

    /**
     * The name may be null for unnamed constraints; getFullName and toString both handle that
     * case.
     */
    private final String _name;
    private Table _table = null;
    private boolean _deferred = false;

    /**
     *  Construct a <code>Constraint</code> with the given name belonging to the
     *  given <code>Table</code>.
     */
    Constraint(String name, Table table) {
        _name = name;
        _table = table;
    }

    /**
     * Signal that this constraint has been removed from its table.
     */
    void remove() {
        // After removal the table is null, so getFullName returns only the bare name.
        _table = null;
    }

    /**
     * Returns the table that this constraint is attached to.
     */
    public Table getTable() {
        return _table;
    }

    /**
     * Returns the name of this constraint.
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the fully qualified name of this constraint, prefixed by
     * the table name.
     */
    public String getFullName() {
        // An unnamed constraint has no full name, even when it belongs to a table.
        if (_name == null)
            return null;
        if (_table == null)
            return _name;
        return _table.getName() + "." + _name;
    }

    /**
     * Returns true if the constraint will not be added to the database,
     * yet is needed to generate correct SQL for all databases.
     */
    public abstract boolean isLogical();

    /**
     * Whether this constraint is declared deferred.
     */
    public boolean isDeferred() {
        return _deferred;
    }

    /**
     * Whether this constraint is declared deferred.
     */
    public void setDeferred(boolean deferred) {
        _deferred = deferred;
    }

    public String toString() {
        if (getName() != null)
            return getName();

        // Unnamed constraints print as their lowercased simple class name in angle brackets, such
        // as "<foreignkey>".
        String name = getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        return "<" + name.toLowerCase() + ">";
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Constraint))
            return false;
        // Distinct Constraint instances never compare equal, which keeps equals consistent with
        // the identity-based hashCode inherited from Object.
        return false;
    }
}
