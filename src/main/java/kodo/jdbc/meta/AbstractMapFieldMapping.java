/*
 * Maps a persistent map field to its own table and loads its entries from one or two query results
 * that subclasses supply. map() creates the table next to the owner's table, and load() either
 * fills a map proxy eagerly or, for a large-result-set field, installs an LRSProxyMap. That proxy
 * runs a fresh query for each count, key test, reverse lookup, single value or iteration. Each of
 * those queries is restricted to the owner's rows through superWherePrimaryKey, and ResultIterator
 * reads key and value results in step until it is closed.
 */
package kodo.jdbc.meta;

import com.belridex.util.Closeable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.AbstractLRSProxyMap;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base {@link FieldMapping} type for map fields.
 */
public abstract class AbstractMapFieldMapping
    extends ContainerFieldMapping {

    /**
     * Message source for the lrs-no-owner error that LRSProxyMap raises when the proxy has no
     * owning state manager.
     */
    private static final Localizer _loc = Localizer.forPackage
        (AbstractMapFieldMapping.class);

    public AbstractMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Non-map fields are rejected with a not-map error before the superclass reads any mapping
     * info.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // maps only
        if (getTypeCode() != TYPE_MAP)
            throw Mappings.invalidMapping("not-map", this,
                AbstractMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // maps only
        if (getTypeCode() != TYPE_MAP)
            return false;
        // When the field is not a map or the inherited mapping fails, false is returned and no
        // table is created.
        if (!super.map())
            return false;

        // our table is a map table sharing the owner table's schema
        Table owner = getOwnerMapping().getTable();
        String name = owner.getName();

        // Math.min keeps substring in bounds: owner table EMPLOYEE and field tasks give
        // EMPLO_tasks, while an owner named ABC gives ABC_tasks, before the dictionary makes the
        // name valid for the schema.
        int len = Math.min(name.length(), 5);
        name = name.substring(0, len);
        name = getDBDictionary().getValidTableName(name + "_" + getName(),
            owner.getSchema());
        // The table is added to the owner's schema, and the reference foreign key is created on it
        // before success is reported.
        Table table = owner.getSchema().addTable(name);
        createRefForeignKey(table);
        return true;
    }

    public void joinKey(Joins joins) {
        super.join(joins, true);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // For a large result set no query runs here; the field holds a proxy that reads from the
        // database on each access.
        if (isLRS()) {
            ((PersistenceCapable.ObjectIdFieldConsumer) sm).storeObjectField(
                getIndex(), new LRSProxyMap(this));
            return;
        }

        // getResults returns either one result carrying keys and values, or two parallel ones with
        // keys in res[0] and values in the last element.
        Result[] res = getResults(sm, store, fetch);
        try {
            Map map = (Map) sm.newProxy(getIndex());
            while (res[0].next()) {
                // Both results advance together, and the loop ends as soon as the value result has
                // no row, so each key pairs with the value in the same row position.
                if (res.length > 1 && !res[1].next())
                    break;

                // With a single result, res[0] and res[res.length - 1] are the same row, so the
                // key and value come from one row.
                map.put(loadKeyProjection(store, fetch, res[0]),
                    loadProjection(store, fetch, res[res.length - 1]));
            }
            sm.storeObject(getIndex(), map);
        } finally {
            // Every result is closed even when loading or storing throws.
            for (int i = 0; i < res.length; i++)
                res[i].close();
        }
    }

    /**
     * Adds the key columns to a select; LRSProxyMap.keys uses it after building its value filter.
     */
    protected abstract void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch);

    /**
     * Adds the value columns to a select; LRSProxyMap.value uses it after building its key filter.
     */
    protected abstract void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch);

    /**
     * Return result objects for both the keys and values of
     * the map, if necessary.
     */
    protected abstract Result[] getResults(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * Calls the superclass implementation, bypassing any subclass override.
     */
    private void superWherePrimaryKey(Select sel, KodoStateManager sm) {
        // Every LRSProxyMap query calls this so that only rows belonging to the owning object are
        // counted or read.
        super.wherePrimaryKey(sel, sm);
    }

    /**
     * Entry returned by ResultIterator; setValue throws, so an entry cannot change the map.
     */
    private static class Entry
        implements Map.Entry {

        public Object key;
        public Object val;

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return val;
        }

        public Object setValue(Object val) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * _next caches whether a row is ready. Null means unknown, so repeated hasNext calls advance
     * the results only once per entry.
     */
    private class ResultIterator
        implements Iterator, Closeable {

        private final JDBCStoreManager _store;
        private final JDBCFetchConfiguration _fetch;
        private final Result[] _res;
        private Boolean _next = null;

        public ResultIterator(JDBCStoreManager store,
            JDBCFetchConfiguration fetch, Result[] res) {
            _store = store;
            _fetch = fetch;
            _res = res;
        }

        public boolean hasNext() {
            if (_next == null) {
                // make sure the size of each result is in sync prior to
                // iteration
                try {
                    // With two results, advancing res[0] also advances res[1], which keeps the key
                    // row and the value row aligned.
                    _next = _res[0].next() ? Boolean.TRUE : Boolean.FALSE;
                    if (_next && _res.length == 2)
                        _res[1].next();
                } catch (SQLException se) {
                    // Iterator methods cannot throw checked exceptions, so the SQLException is
                    // wrapped as a runtime datastore exception.
                    throw SQLExceptions.getDataStore(se);
                }
            }
            return _next.booleanValue();
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();

            Entry entry = new Entry();
            try {
                // Resetting to null makes the next hasNext call advance to the following row.
                _next = null;
                entry.key = loadKeyProjection(_store, _fetch, _res[0]);
                entry.val = loadProjection(_store, _fetch,
                    _res[_res.length - 1]);
                return entry;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
            // Setting FALSE makes later hasNext calls return false without touching the closed
            // results.
            _next = Boolean.FALSE;
            for (int i = 0; i < _res.length; i++)
                _res[i].close();
        }
    }

    /**
     * Map proxy whose operations each fetch the store manager from the owner and build a new
     * Select, so no entries are held in memory.
     */
    protected static class LRSProxyMap
        extends AbstractLRSProxyMap {

        private final AbstractMapFieldMapping mapping;

        public LRSProxyMap(AbstractMapFieldMapping mapping) {
            super(mapping.getDeclaredKeyType(), mapping.getDeclaredElementType());
            this.mapping = mapping;
        }

        /**
         * Counts the rows that match the owner's primary key.
         */
        protected synchronized int count() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = (JDBCStoreManager) sm
                .getPersistenceManager().getStoreManager(true);
            Select sel = store.newSelect();
            mapping.superWherePrimaryKey(sel, sm);
            try {
                return store.getCount(sel);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        protected boolean hasKey(Object key) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = (JDBCStoreManager) sm
                .getPersistenceManager().getStoreManager(true);
            Select sel = store.newSelect();
            mapping.superWherePrimaryKey(sel, sm);
            // The key is converted to its datastore form. With one key column it is compared
            // directly; with several it must be an Object[] holding one value per column, in
            // column order.
            key = mapping.getKeyDataStoreValue(key);

            Column[] cols = mapping.getKeyColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) key;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                // Null parts use IS so they match NULL columns; for example, a composite key {5,
                // null} gives a condition like c1 = 5 AND c2 IS NULL.
                sql.append(joins.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((key == null) ? " IS " : " = ").appendValue(key);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").
                        appendValue(vals[i]);
            }
            sel.where(sql);

            try {
                // True when at least one row of the owner has that key.
                return store.getCount(sel) > 0;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Reverse lookup that returns every key whose value columns match val. The filter is built
         * the same way as for keys, and an empty collection is returned when nothing matches.
         */
        protected Collection keys(Object val) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = (JDBCStoreManager) sm
                .getPersistenceManager().getStoreManager(true);
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
                getPersistenceManager().getFetchConfiguration();

            Select sel = store.newSelect();
            // The read is not issued FOR UPDATE, so it takes no row locks.
            sel.setForUpdate(false);
            mapping.superWherePrimaryKey(sel, sm);
            val = mapping.getDataStoreValue(val);

            Column[] cols = mapping.getColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) val;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(joins.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((val == null) ? " IS " : " = ").appendValue(val);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").
                        appendValue(vals[i]);
            }
            sel.where(sql);

            mapping.selectKeys(sel, sm, store, fetch);

            Result res = null;
            Collection keys = new ArrayList(3);
            try {
                res = store.getResult(sel);
                while (res.next())
                    keys.add(mapping.loadKeyProjection(store, fetch, res));
                return keys;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            } finally {
                // res stays null if getResult throws, so the null check avoids closing a result
                // that was never opened.
                if (res != null)
                    res.close();
            }
        }

        /**
         * Returns the value of the first row that matches the key, or null when no row matches. A
         * missing key and a stored null value therefore give the same result.
         */
        protected Object value(Object key) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = (JDBCStoreManager) sm
                .getPersistenceManager().getStoreManager(true);
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
                getPersistenceManager().getFetchConfiguration();

            Select sel = store.newSelect();
            sel.setForUpdate(false);
            mapping.superWherePrimaryKey(sel, sm);
            key = mapping.getKeyDataStoreValue(key);

            Column[] cols = mapping.getKeyColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) key;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(joins.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((key == null) ? " IS " : " = ").appendValue(key);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").
                        appendValue(vals[i]);
            }
            sel.where(sql);

            mapping.selectValues(sel, sm, store, fetch);

            Result res = null;
            try {
                res = store.getResult(sel);
                if (res.next())
                    return mapping.loadProjection(store, fetch, res);
                return null;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            } finally {
                if (res != null)
                    res.close();
            }
        }

        /**
         * The iterator takes ownership of the open results and releases them only in its close
         * method.
         */
        protected Iterator itr() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = (JDBCStoreManager) sm
                .getPersistenceManager().getStoreManager(true);
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
                getPersistenceManager().getFetchConfiguration();
            try {
                Result[] res = mapping.getResults(sm, store, fetch);
                return mapping.new ResultIterator(store, fetch, res);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Every query needs the owner's primary key, so a proxy with no owner fails here with a
         * UserException.
         */
        private KodoStateManager assertOwner() {
            KodoStateManager sm = getOwner();
            if (sm == null)
                throw new UserException(_loc.get("lrs-no-owner", mapping));
            return sm;
        }
    }
}
