/*
 * Maps a persistent collection or array field to database rows, with an optional integer order
 * column, and loads its elements either all at once or through a lazy result-set proxy. Subclasses
 * supply the element query through getResult, and the load paths, the batched loader and the lazy
 * proxy all read rows through it and turn each row into an element with loadProjection. Whether
 * ordering applies comes from the "jdbc-ordered" extension, which fromMappingInfo and map check or
 * act on before setting the order column that later loads read to seed each change tracker's next
 * sequence. Arrays are gathered as lists and converted with toArray before being stored on the
 * state manager.
 */
package kodo.jdbc.meta;

import com.belridex.util.Closeable;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.AbstractLRSProxyCollection;
import kodo.util.ChangeTracker;
import kodo.util.Proxy;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Abstract base class for collection/array mappings. Delegates to subclasses
 * to obtain the result holding the collection elements.
 */
public abstract class AbstractCollectionFieldMapping
    extends ContainerFieldMapping {

    /**
     * Message source for this package, used by the lazy proxy to report a missing owner.
     */
    private static final Localizer _loc = Localizer.forPackage
        (AbstractCollectionFieldMapping.abstractCollectionFieldMappingClass == null 
        ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
        : AbstractCollectionFieldMapping.abstractCollectionFieldMappingClass);

    /**
     * Extension key to mark the field as an ordered collection. Set to
     * "true" or "false".
     */
    public static final String ORDERED = "jdbc-ordered";

    /**
     * Null when the field keeps no element order; set only by fromMappingInfo, map or
     * setOrderColumn.
     */
    private Column _orderColumn = null;

    public AbstractCollectionFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The column used to store element ordering.
     */
    public Column getOrderColumn() {
        return _orderColumn;
    }

    /**
     * The column used to store element ordering.
     */
    public void setOrderColumn(Column col) {
        _orderColumn = col;
    }

    /**
     * Whether the field handles ordering.
     *
     * @return 0 if unknown, 1 if the field handles ordering, and 2 if
     * the field is marked as unordered
     */
    public int getOrdered() {
        // Any extension value other than "true" counts as unordered, so "yes" or "TRUE" gives 2,
        // and only a missing extension gives 0.
        String val = getStringExtension(ORDERED);
        if (val == null)
            return 0;
        else if ("true".equals(val))
            return 1;
        else
            return 2;
    }

    /**
     * Mark whether the field handles ordering.
     *
     * @param ordered 0 if unknown, 1 if the field handles ordering,
     * 2 if the field is unordered
     */
    public void setOrdered(int ordered) {
        // Clearing first means setting 0 leaves no extension at all, while 1 stores "true" and 2
        // stores "false", which getOrdered reads back as the same code.
        removeExtension("jdbc-ordered");
        if (ordered != 0)
            addExtension("jdbc-ordered", String.valueOf(ordered == 1));
    }

    /**
     * Writes the order column name only when one is mapped, so an unordered field adds no
     * attribute.
     */
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        if (_orderColumn != null)
            info.addAttribute("order-column", _orderColumn.getName());
    }

    /**
     * Rebuilds the order column from mapping attributes, checking that the ordered flag, the named
     * column and the inverse owner agree, with adapt mode allowed to repair a mismatch instead of
     * failing.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // type codes: TYPE_COLLECTION or TYPE_ARRAY
        if (getTypeCode() != TYPE_COLLECTION
            && getTypeCode() != TYPE_ARRAY)
            throw Mappings.invalidMapping("not-coll", this, 
                abstractCollectionFieldMappingClass == null
                ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                : abstractCollectionFieldMappingClass);

        super.fromMappingInfo(info, adapt);
        Table table = getTable();

        String orderName = info.getAttribute("order-column");
        // A name that matches no column in the table leaves this null; only the non-adapt branch
        // rejects that case.
        Column orderColumn = table.getColumn(orderName);

        // a field with an inverse owner can't be marked as ordered
        int ordered = getOrdered();
        // Ordering is rejected for a field with an inverse owner whether or not adapt mode is on.
        if (ordered == 1 && getInverseOwner() != null)
            throw Mappings.invalidMapping("owner-order", this, 
                abstractCollectionFieldMappingClass == null
                ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                : abstractCollectionFieldMappingClass);

        // in adapt mode, make sure we create a order column if
        // none is specified and marked as ordered; otherwise ensure that
        // no order attrs are given
        if (adapt) {
            // Adapt mode drops a named column when the field is marked unordered, and builds one
            // when it is marked ordered but none resolved.
            if (ordered == 2 && orderColumn != null) {
                Mappings.log("marked-no-order", this, 
                    abstractCollectionFieldMappingClass == null
                    ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                    : abstractCollectionFieldMappingClass);
                orderColumn = null;
            } else if (ordered == 1 && orderColumn == null) {
                Mappings.log("marked-order", this, 
                    abstractCollectionFieldMappingClass == null
                    ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                    : abstractCollectionFieldMappingClass);
                // The default name appends "_order" to the field name, so a field "items" gets
                // "items_order", which the dictionary may still adjust.
                if (orderName == null)
                    orderName = getName() + "_order";
                orderColumn = createOrderColumn(orderName, table);
            }
        } else {
            // Without adapt mode each mismatch is an error: ordered with no name, unordered with a
            // name, or a name with no matching column.
            if (ordered == 1 && orderName == null)
                throw Mappings.invalidMapping("marked-order", this, 
                    abstractCollectionFieldMappingClass == null
                    ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                    : abstractCollectionFieldMappingClass);
            if (ordered == 2 && orderName != null)
                throw Mappings.invalidMapping("marked-no-order", this, 
                    abstractCollectionFieldMappingClass == null
                    ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                    : abstractCollectionFieldMappingClass);
            if (orderName != null && orderColumn == null)
                throw Mappings.invalidMapping("no-order-col", this, 
                    abstractCollectionFieldMappingClass == null
                    ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                    : abstractCollectionFieldMappingClass);
        }

        // make sure compatible with integer
        if (orderColumn != null && !orderColumn.isCompatible(Types.INTEGER, 0))
            throw Mappings.invalidMapping("bad-order-col", this, 
                abstractCollectionFieldMappingClass == null
                ? (abstractCollectionFieldMappingClass = classForName("kodo.jdbc.meta.AbstractCollectionFieldMapping")) 
                : abstractCollectionFieldMappingClass);
        // Assigned only after every check passes, so a failed mapping leaves the previous order
        // column in place.
        _orderColumn = orderColumn;
    }

    /**
     * Builds a default mapping on the given table; returns false for fields that are neither
     * collections nor arrays, or when the superclass cannot map the field.
     */
    protected boolean map(Table table, boolean defaultOrder) {
        // type codes: TYPE_COLLECTION or TYPE_ARRAY
        if (getTypeCode() != TYPE_COLLECTION
            && getTypeCode() != TYPE_ARRAY)
            return false;
        if (!super.map())
            return false;

        Column orderColumn = null;
        int ordered = getOrdered();
        // An explicit ordered mark always adds a column, an explicit unordered mark never does,
        // and an unknown mark follows defaultOrder.
        if (ordered == 1 || (defaultOrder && ordered != 2))
            orderColumn = createOrderColumn(getName() + "_order", table);
        _orderColumn = orderColumn;
        return true;
    }

    /**
     * Adds an integer column to the table under a name the dictionary accepts for that table.
     */
    private Column createOrderColumn(String name, Table table) {
        DBDictionary dict = getDBDictionary();
        Column orderColumn = table.addColumn(dict.getValidColumnName(name, 
            table));
        // an int column
        orderColumn.setType(dict.getJDBCType(TYPE_INT, false));
        return orderColumn;
    }

    public void refSchemaComponents() {
        // Marks the order column as referenced along with the columns the superclass references.
        super.refSchemaComponents();
        if (_orderColumn != null)
            _orderColumn.ref();
    }

    /**
     * Loads collection/array.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // if lrs, just set proxy with current state manager/jdbc info
        if (isLRS()) {
            // Large result set fields get a lazy proxy that queries on demand instead of reading
            // the elements here.
            LRSProxyCollection coll = new LRSProxyCollection(this);
            if (_orderColumn != null) {
                // set the next seq to just after the last element
                Select sel = store.newSelect();
                sel.setForUpdate(false);
                SQLBuffer sql = new SQLBuffer(getDBDictionary());
                sql.append("MAX(").
                    append(sel.newJoins().getColumnAlias(_orderColumn)).
                    append(")");
                sel.select(sql, this);
                super.wherePrimaryKey(sel, sm);
                Result res = store.getResult(sel);
                try {
                    // The aggregate yields a single row, read once before taking the value.
                    res.next();
                    ((AbstractLRSProxyCollection) coll).getChangeTracker().
                        setNextSequence(res.getInt(this) + 1);
                } finally {
                    res.close();
                }
            }
            ((PersistenceCapable.ObjectIdFieldConsumer) sm).storeObjectField(getIndex(), coll);
            return;
        }

        // Eager path: every element row is read now through the subclass query.
        Result res = getResult(sm, store, fetch);
        try {
            // load into appropriate collection/array
            ChangeTracker ct = null;
            Collection coll;
            if (getTypeCode() == TYPE_COLLECTION) {
                // Collections come from the state manager's proxy, whose change tracker, if any,
                // is seeded with the sequence below; arrays are collected in a plain list first.
                coll = (Collection) sm.newProxy(getIndex());
                if (coll instanceof Proxy)
                    ct = ((Proxy) coll).getChangeTracker();
            } else {
                coll = new ArrayList();
            }
            int seq = 0;
            while (res.next()) {
                // Keeps the order value of the last row read, so rows ordered 0, 1, 2 give a next
                // sequence of 3, and no rows give 1.
                if (ct != null && _orderColumn != null)
                    seq = res.getInt(_orderColumn);
                coll.add(loadProjection(store, fetch, res));
            }
            if (ct != null)
                ct.setNextSequence(seq + 1);

            // convert list into array if necessary and assign to state manager
            if (getTypeCode() == TYPE_ARRAY)
                sm.storeObject(getIndex(), toArray(coll));
            else
                sm.storeObject(getIndex(), coll);
        }
        finally {
            // Closed in finally so the result is released even when loading an element fails.
            res.close();
        }
    }

    /**
     * Return the result for loading the collection or array for the
     * given state manager.
     */
    protected abstract Result getResult(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * Load collection elements from the given result if possible.
     *
     * @return true if a batched result was loaded; otherwise false
     */
    protected boolean loadBatchedResult(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res,
        Object key)
        throws SQLException {
        // have we already processed this field for an earlier state manager?
        Map processed = (Map) res.getProcessedData(key);
        Collection coll;
        if (processed == null) {
            // have we actually batched some results?
            Result batched = res.removeBatchedResult(key);
            // No batch for this key means the caller must load the field another way.
            if (batched == null)
                return false;

            // map elements by owner
            processed = new HashMap();
            // Registered before the rows are read, so later owners reuse this map instead of
            // reading the batch again.
            res.addProcessedData(key, processed);
            try {
                ClassMapping ownerMapping = getOwnerMapping();
                int seq = 0;
                while (batched.next()) {
                    // object
                    Object oid = ownerMapping.getObjectId(batched, null);
                    // Rows whose owner id cannot be read are skipped.
                    if (oid == null)
                        continue;

                    // element
                    Object val = loadProjection(store, fetch, batched);

                    // find owner
                    coll = (Collection) processed.get(oid);
                    // Each owner gets its own container the first time one of its rows appears: a
                    // proxy for collections, a list for arrays.
                    if (coll == null) {
                        if (getTypeCode() == TYPE_COLLECTION)
                            coll = (Collection) sm.newProxy(getIndex());
                        else
                            coll = new ArrayList();
                        processed.put(oid, coll);
                    }

                    // record element
                    coll.add(val);
                    // For ordered proxies the tracker keeps the largest order value seen plus one,
                    // so out-of-order rows 3, 1 still give a next sequence of 4.
                    if (seq != 0 
                        || (_orderColumn != null && coll instanceof Proxy)) {
                        ChangeTracker ct =
                            ((Proxy) coll).getChangeTracker();
                        if (ct != null) {
                            ct.setNextSequence(Math.max(ct.getNextSequence(),
                                batched.getInt(_orderColumn) + 1));
                        }
                    }
                }
            } finally {
                // The batch is closed once grouped; later owners read only the processed map.
                batched.close();
            }
        }

        // set collection
        coll = (Collection) processed.remove(sm.getObjectId(true, true));
        // An array owner with no rows is stored as null because toArray returns null for null,
        // while a collection owner gets an empty list.
        if (getTypeCode() == TYPE_ARRAY)
            sm.storeObject(getIndex(), toArray(coll));
        else {
            if (coll == null)
                coll = new ArrayList();
            sm.storeObject(getIndex(), coll);
        }

        return true;
    }

    /**
     * Returns collection equivalency for array.
     */
    protected Collection toCollection(Object array) {
        if (array == null)
            return null;
        // Object arrays are wrapped by Arrays.asList, which is backed by the array itself rather
        // than a copy.
        if (!getElementType().isPrimitive())
            return Arrays.asList((Object[]) array);

        // copy out primitive elements
        int length = Array.getLength(array);
        Collection coll = new ArrayList(length);
        for (int i = 0; i < length; i++)
            coll.add(Array.get(array, i));
        return coll;
    }

    /**
     * Returns array equivalency for collection.
     */
    protected Object toArray(Collection coll) {
        if (coll == null)
            return null;

        // allocate array and copy collection elements into it
        Class compType = getElementType();
        // The array length is the collection size, and Array.set unboxes values when the element
        // type is primitive.
        Object array = Array.newInstance(compType, coll.size());
        Iterator itr = coll.iterator();
        for (int i = 0; itr.hasNext(); i++)
            Array.set(array, i, itr.next());
        return array;
    }

    /**
     * Implementation of the {@link Iterator} interface for iterating over
     * related elements.
     */
    private class ResultIterator implements Iterator, Closeable {

        /**
         * Iterates the rows of one result, building an element from each row as it is returned.
         */
        private final JDBCStoreManager _store;
        private final JDBCFetchConfiguration _fetch;
        private final Result _res;
        /**
         * Caches whether a row is waiting: null means the result has not been advanced since the
         * last element was taken.
         */
        private Boolean _next = null;

        /**
         * Constructor.
         *
         * @param res the result for this iterator; must be in correct
         * position to step over iterated data
         */
        public ResultIterator(JDBCStoreManager store,
            JDBCFetchConfiguration fetch, Result res) {
            _store = store;
            _fetch = fetch;
            _res = res;
        }

        public boolean hasNext() {
            // Advances the result at most once per element, so repeated calls to hasNext do not
            // skip rows.
            if (_next == null) {
                try {
                    _next = (_res.next()) ? Boolean.TRUE : Boolean.FALSE;
                } catch (SQLException se) {
                    throw SQLExceptions.getDataStore(se);
                }
            }
            return _next;
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();

            try {
                // Clearing the flag makes the next hasNext call advance to the following row.
                _next = null;
                return loadProjection(_store, _fetch, _res);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        public void remove() {
            // Elements cannot be removed through this iterator.
            throw new UnsupportedOperationException();
        }

        public void close() {
            // Setting the flag to false makes hasNext report the end without touching the closed
            // result.
            _next = Boolean.FALSE;
            _res.close();
        }
    }


    /**
     * Lazy result set backed collection implementation.
     */
    protected static class LRSProxyCollection
        extends AbstractLRSProxyCollection {

        /**
         * The owning field mapping, which supplies the queries the proxy runs against the
         * database.
         */
        private final AbstractCollectionFieldMapping mapping;

        public LRSProxyCollection(AbstractCollectionFieldMapping mapping) {
            // Only an explicit ordered mark makes the proxy track sequence; an unknown mark is
            // treated as unordered.
            super(mapping.getDeclaredElementType(), mapping.getOrdered() == 1);
            this.mapping = mapping;
        }

        /**
         * Counts the owner's element rows with a select restricted to the owner's primary key.
         */
        protected int count() {
            KodoStateManager sm = assertOwner();

            JDBCStoreManager store = (JDBCStoreManager) sm.
                getPersistenceManager().getStoreManager(true);
            Select sel = store.newSelect();
            mapping.superWherePrimaryKey(sel, sm);
            try {
                return store.getCount(sel);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Tests membership by counting rows that match both the owner's key and the element's
         * column values.
         */
        protected boolean has(Object obj) {
            KodoStateManager sm = assertOwner();

            JDBCStoreManager store = (JDBCStoreManager) sm.
                getPersistenceManager().getStoreManager(true);
            Select sel = store.newSelect();
            mapping.superWherePrimaryKey(sel, sm);
            obj = mapping.getDataStoreValue(obj);
            Column[] cols = mapping.getColumns();
            // A single-column element is compared as one value; with several columns the datastore
            // value is an array holding one value per column in column order.
            Object[] vals = (cols.length == 1) ? null : (Object[]) obj;

            // set the where
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(joins.getColumnAlias(cols[i]));
                // Null values use IS because an equality test in SQL never matches null.
                if (vals == null)
                    sql.append((obj == null) ? " IS " : " = ").
                        appendValue(obj);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").
                        appendValue(vals[i]);
            }
            sel.where(sql);

            try {
                return store.getCount(sel) > 0;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Each call runs a new query through the subclass and returns an iterator over the fresh
         * result.
         */
        protected Iterator itr() {
            KodoStateManager sm = assertOwner();

            JDBCStoreManager store = (JDBCStoreManager) sm.
                getPersistenceManager().getStoreManager(true);
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
                getPersistenceManager().getFetchConfiguration();
            try {
                Result res = mapping.getResult(sm, store, fetch);
                return mapping.new ResultIterator(store, fetch, res);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * A proxy with no owning state manager cannot build its queries, so it fails with a user
         * error.
         */
        private KodoStateManager assertOwner() {
            KodoStateManager sm = getOwner();
            if (sm == null)
                throw new UserException(_loc.get("lrs-no-owner", mapping));
            return sm;
        }
    }
    /**
     * Cached class object, loaded on first use by classForName and reused by the message source
     * and mapping errors.
     */
    static Class abstractCollectionFieldMappingClass;

    /**
     * Loads the named class, turning a missing class into an error.
     */
    static Class classForName(String name) {
        // A missing class becomes a NoClassDefFoundError carrying the original message.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Gives the nested collection access to the superclass primary key
     * restriction, bypassing any override.
     */
    private void superWherePrimaryKey(Select sel, KodoStateManager sm) {
        // The static nested proxy class cannot call super on this mapping itself, so this routes
        // its owner key restriction to the superclass version.
        super.wherePrimaryKey(sel, sm);
    }
}
