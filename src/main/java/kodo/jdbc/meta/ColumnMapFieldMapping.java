/*
 * Stores a Map field as rows of a separate table, one row per entry, each holding a key column, a
 * value column and a reference foreign key back to the owning object. The two columns are set up
 * either by map(), which creates them, or by fromMappingInfo, which looks up the names that
 * toMappingInfo writes and checks their JDBC types; one of these must run before any select or row
 * work. Loading selects both columns filtered by the owner's primary key. Inserts write every
 * entry, while updates either replay the change tracker's removed, added and changed keys or fall
 * back to deleting and re-inserting the whole map.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Base class for any type of mapping that has a single-column data-store
 * {@link Map} key and value.
 */
public abstract class ColumnMapFieldMapping
    extends AbstractMapFieldMapping {

    /**
     * Each column is held in a one-element array so that the same array can be handed to
     * Mappings.checkIndex and returned from getColumns or getKeyColumns without allocating a new
     * one.
     */
    private final Column[] _keyColumn = new Column[1];
    private final Column[] _valueColumn = new Column[1];

    public ColumnMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public Column getKeyColumn() {
        return _keyColumn[0];
    }

    public void setKeyColumn(Column col) {
        _keyColumn[0] = col;
    }

    public Column getValueColumn() {
        return _valueColumn[0];
    }

    public void setValueColumn(Column col) {
        _valueColumn[0] = col;
    }

    /**
     * Return the type as defined by the {@link kodo.jdbc.sql.Types}
     * class used in the data store for this value. Delegates to
     * {@link FieldMetaData#getElementTypeCode}.
     */
    protected int getDataStoreTypeCode() {
        return getElementTypeCode();
    }

    /**
     * Return the type as defined by the {@link Types}
     * class used in the data store for this value. Delegates to
     * {@link #getDataStoreTypeCode}.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // The element size, not the field size, decides whether the dictionary is asked for the
        // LOB form of the value type.
        return dict.getJDBCType(getDataStoreTypeCode(),
            (getElementSize() == Mappings.LOB));
    }

    /**
     * Return the type as defined by the {@link kodo.jdbc.sql.Types}
     * class used in the data store for this keys. Delegates to
     * {@link FieldMetaData#getKeyTypeCode}.
     */
    protected int getKeyDataStoreTypeCode() {
        return getKeyTypeCode();
    }

    /**
     * Return the type as defined by the {@link Types}
     * class used in the data store for this key. Delegates to
     * {@link #getKeyDataStoreTypeCode}.
     */
    protected int getKeyJDBCType() {
        DBDictionary dict = getDBDictionary();
        // The key size is checked on its own, so a key and a value with the same type code can
        // still resolve to different JDBC types.
        return dict.getJDBCType(getKeyDataStoreTypeCode(),
            (getKeySize() == Mappings.LOB));
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute("key-column", _keyColumn[0].getName());
        info.addAttribute("value-column", _valueColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        Table table = getTable();
        Column keyColumn = table.getColumn(info.getAttribute("key-column"));
        // A missing key column and an incompatible one raise the same "bad-key-col" error; the
        // value column check below does the same with "bad-value-col".
        if (keyColumn == null || !keyColumn.isCompatible(getKeyJDBCType(),
            getKeySize()))
            throw Mappings.invalidMapping("bad-key-col", this,
                ColumnMapFieldMapping.class);
        Column valueColumn = table.getColumn(
            info.getAttribute("value-column"));
        if (valueColumn == null || !valueColumn.isCompatible(getJDBCType(),
            getElementSize()))
            throw Mappings.invalidMapping("bad-value-col", this,
                ColumnMapFieldMapping.class);
        // Both fields are assigned only after both checks pass, so a failed lookup leaves any
        // columns set earlier unchanged.
        _keyColumn[0] = keyColumn;
        _valueColumn[0] = valueColumn;

        // Existing schema is checked with Mappings.DEFAULT, whereas map() passes Mappings.FALSE
        // for the columns it has just created.
        if (adapt) {
            Mappings.checkIndex(this, getName(), getKeyIndexed(), _keyColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, getName(), getElementIndexed(), _valueColumn, Mappings.DEFAULT);
        }
    }

    public boolean map() {
        // If the superclass cannot map, no key or value column is created and false is passed on
        // to the caller.
        if (!super.map())
            return false;
        Table table = getTable();
        Column keyColumn = Mappings.createColumn(this, "key", getKeyJDBCType(),
            getKeySize(), table);
        Column valueColumn = Mappings.createColumn(this, "value", getJDBCType(),
            getElementSize(), table);
        _keyColumn[0] = keyColumn;
        _valueColumn[0] = valueColumn;

        Mappings.checkIndex(this, "key", getKeyIndexed(), _keyColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "value", getElementIndexed(), _valueColumn, Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyColumn[0].ref();
        _valueColumn[0].ref();
    }

	/**
	 * Only the value column is reported here; callers that need the key column must use
	 * getKeyColumns.
	 */
	public Column[] getColumns() {
		return _valueColumn;
	}

    public Column[] getKeyColumns() {
        return _keyColumn;
    }

    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        Select sel = store.newSelect();
        // Key is selected before value, and the owner's primary key is the only filter, so the
        // single result holds every entry of this map.
        sel.select(_keyColumn[0]);
        sel.select(_valueColumn[0]);
        super.wherePrimaryKey(sel, sm);
        return new Result[]
            {
            store.getResult(sel),};
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        sel.select(_valueColumn[0]);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        sel.select(_keyColumn[0]);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // The superclass insert runs first, then the field's current value is read from the state
        // manager by field index.
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no rows.
        if (map == null || map.size() <= 0)
            return;
        // One Row is reused for every entry: the foreign key is set once, and then the key and
        // value are overwritten and flushed per entry, so a three-entry map gives three inserts.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            row.setObject(_keyColumn[0], getKeyDataStoreValue(entry.getKey()), getKeyDataStoreTypeCode(),
                null);
            row.setObject(_valueColumn[0], getDataStoreValue(entry.getValue()),
                getDataStoreTypeCode(), null);
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // get the change tracker if we can; if we can't, just delete and
        // re-insert all values
        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // Incremental writes happen only for a proxy that Proxies.isOwner accepts for this state
        // manager and field. A plain map, a proxy owned elsewhere, or a tracker that is not
        // tracking all lead to a full delete and re-insert.
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        // track removed values
        Collection rem = ct.getRemoved();
        // Removed keys are deleted by matching the owner foreign key and the key column; the old
        // value is not needed.
        if (rem.size() > 0) {
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                delRow.whereObject(_keyColumn[0], getKeyDataStoreValue(itr.next()),
                    getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(delRow);
            }
        }

        // track added values
        Collection add = ct.getAdded();
        if (add.size() > 0) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            for (Iterator itr = add.iterator(); itr.hasNext();) {
                Object key = itr.next();
                addRow.setObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                // The value is read from the current map by key, so the row gets the value present
                // at flush time.
                addRow.setObject(_valueColumn[0], getDataStoreValue(
                    map.get(key)), getDataStoreTypeCode(), null);
                rm.flushSecondaryRow(addRow);
            }
        }

        // track changed values
        Collection change = ct.getChanged();
        if (change.size() > 0) {
            // For a key reported as changed, only the value column is rewritten, matched on owner
            // and key. If key "a" now maps to 2, one update sets value to 2 where the key is "a".
            Row changeRow = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, changeRow);
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                Object key = itr.next();
                changeRow.setObject(_valueColumn[0], getDataStoreValue(
                    map.get(key)), getDataStoreTypeCode(), null);
                changeRow.whereObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(changeRow);
            }
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // The owner foreign key is the only condition, so every entry row of this map is removed
        // whatever its key.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // After the superclass handles its own part, the entry rows are deleted rather than set to
        // null.
        super.nullEmbedded(sm, rm);

        // If we're embedding objects, null out our values when
        // nulling out the embedded object
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
}
