package kodo.jdbc.sql;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Abstract implementation of the RowManager interface.
 *
 * Subclasses of this implementation implement the following methods:
 *
 * <code>newRow(Table, int, KodoStateManager)</code>
 * <br>Return an instance of Row appropriate to the type of database being used.
 *
 * <code>getAllRows(Table, int)</code>
 * <br>Return a Row that stores all rows for the given table and action.
 *
 * <code>flushAllRows(Row)</code>
 * <br>Flush all rows stored in the given <code>Row</code>.
 */
public abstract class AbstractRowManager implements RowManager {
    /**
     * The class literal is resolved lazily by name and cached in rowManagerClass; a missing class
     * surfaces as NoClassDefFoundError.
     */
    private static final Localizer _loc = Localizer
        .forPackage(AbstractRowManager.rowManagerClass == null ?
            (AbstractRowManager.rowManagerClass = classForName(
            "kodo.jdbc.sql.AbstractRowManager")) :
            AbstractRowManager.rowManagerClass);
    /**
     * Each map is created only on first use with create set; until then its getter returns an
     * empty list.
     */
    private Map _deletes = null;
    private Map _inserts = null;
    private Map _updates = null;
    private Key _key = null;
    private Row _row = null;
    static Class rowManagerClass;

    public Collection getInserts() {
        return (_inserts == null) ? Collections.EMPTY_LIST : _inserts.values();
    }

    public Collection getUpdates() {
        return (_updates == null) ? Collections.EMPTY_LIST : _updates.values();
    }

    public Collection getDeletes() {
        return (_deletes == null) ? Collections.EMPTY_LIST : _deletes.values();
    }


    /**
     * Return rows for flushing secondary tables joined
     * to primary tables when using batched prepared statements.
     */
    public abstract Collection getSecondaryUpdates();

    /**
     * Return rows for flushing secondary tables joined
     * to primary tables when using batched prepared statements.
     */
    public abstract Collection getSecondaryDeletes();

    /**
     * Similar to getUpdates but should add rows for all updates, regardless of table.
     */
    public abstract Collection getAllRowUpdates();

    /**
     * Similar to getDeletes but should add rows for all deletes, regardless of table.
     */
    public abstract Collection getAllRowDeletes();

    public Row getRow(Table table, int action, KodoStateManager sm, boolean create) {
        if (sm == null)
            return null;

        // for inserts (ACTION_INSERT), key the row by the state manager's object
        // id; otherwise key it by the state manager itself
        Object oid;
        // Insert rows are keyed by the object id, so two state managers with equal ids share a
        // slot, which assertRowNotShared then rejects. Other actions are keyed by the state
        // manager instance.
        if (action == Row.ACTION_INSERT)
            oid = sm.getObjectId(true, true);
        else
            oid = sm;

        // check memoized row from last time to avoid object creation
        if (_key != null && _key.table == table && _key.oid == oid
            && _row != null && _row.getAction() == action) {
            assertRowNotShared(_row, action, sm, create);
            return _row;
        }

        // otherwise, lookup in the delete, insert or update map
        Map map;
        if (action == Row.ACTION_DELETE) {
            if (_deletes == null && create)
                _deletes = new HashMap();
            map = _deletes;
        } else if (action == Row.ACTION_INSERT) {
            if (_inserts == null && create)
                _inserts = new HashMap();
            map = _inserts;
        } else {
            if (_updates == null && create)
                _updates = new HashMap();
            map = _updates;
        }
        // Returns null without creating anything when the lookup is not allowed to create and no
        // row of this action exists yet.
        if (map == null)
            return null;

        // The cache is updated even when the lookup misses, so _row can be null. The null check
        // above keeps a null entry from being returned as a hit.
        _key = new Key(table, oid);
        _row = (Row) map.get(_key);
        if (_row == null && create) {
            _row = newRow(table, action, sm);
            map.put(_key, _row);
        } else
            assertRowNotShared(_row, action, sm, create);
        return _row;
    }

    /**
     * This method ensures that more than one instance is not trying to
     * use the same row for inserting.
     */
    private void assertRowNotShared(Row row, int action,
        KodoStateManager sm, boolean create) {
        // Applies only to inserts being created: it fails when the row already belongs to a
        // different state manager, which means two instances share one object id.
        if (create && row != null && action == Row.ACTION_INSERT &&
            row.getPrimaryKey() != null && row.getPrimaryKey() != sm)
            throw new FatalUserException(_loc.get("dup-insert",
                sm.getPersistenceCapable(),
                row.getPrimaryKey().getPersistenceCapable()),
                sm.getPersistenceCapable());
    }

    /**
     * Return a new Row for the specified table, action, and object.
     */
    protected abstract Row newRow(Table table, int action,
        KodoStateManager sm);

    /**
     * Flush all rows stored in the specified row at one time using batch for updates and
     * deletes where possible.
     */
    public abstract void flushAllRows(Row row) throws SQLException;

    /**
     * Return a row that stores all rows.
     */
    public abstract Row getAllRows(Table t, int action);

    /**
     * Flush all rows for updates of joined secondary tables using batch prepared
     * statements where possible.
     */
    public abstract void flushSecondaryRow(Row row) throws SQLException;

    /**
     * Return a row that stores all rows.
     */
    public abstract Row getSecondaryRow(Table t, int action);


    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // A missing class is rethrown as an Error, since the caller cannot continue without
            // it.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


    private static class Key {

        public final Table table;
        public final Object oid;

        public Key(Table table, Object oid) {
            this.table = table;
            this.oid = oid;
        }

        public int hashCode() {
            // With overflow the sum can be negative; the remainder then stays negative, which
            // HashMap accepts. Every key that is equal still gets the same hash.
            return (table.hashCode() + oid.hashCode()) % Integer.MAX_VALUE;
        }

        public boolean equals(Object other) {
            if (other == this)
                return true;

            // Casts without a type check; this is only compared against other Keys in the row
            // maps.
            Key key = (Key) other;
            // The table is compared by identity and the oid by equals, which is looser than the
            // identity check used by the one-entry cache.
            return table == key.table && oid.equals(key.oid);
        }
    }


}
