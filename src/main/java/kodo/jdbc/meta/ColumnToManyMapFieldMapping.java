/*
 * Maps a Map field whose values are persistent objects onto rows of the field's table, one row per
 * entry: a key column stores the map key and the columns of a foreign key store the value's
 * primary key. Either fromMappingInfo (which resolves existing columns) or map (which creates
 * them) must run first, because every other method reads _keyColumn and _fk. Loading selects the
 * key column and joins through _fk to the element class. Writes go through the row manager's
 * secondary rows. Update applies the tracked removals, additions and changes one by one when it
 * can, and otherwise deletes every row and reinserts them.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.ImplHelper;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * <p>Base Map mapping for maps with persistent values. The map key is
 * stored in a key column and each value is referenced through a foreign
 * key to the value's primary key columns.</p>
 */
public abstract class ColumnToManyMapFieldMapping
    extends AbstractMapFieldMapping {

    /**
     * Held as a one-element array so getKeyColumns and the index checks can hand it out as a
     * Column[]; setKeyColumn replaces slot 0, so any caller holding that array sees the new
     * column.
     */
    private final Column[] _keyColumn = new Column[1];
    /**
     * Foreign key from this field's table to the element class's table; its local columns hold
     * each value's primary key. It is null until fromMappingInfo, map or setForeignKey assigns it.
     */
    private ForeignKey _fk = null;

    /**
     * Constructor. Supply metadata.
     */
    public ColumnToManyMapFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    public Column getKeyColumn() {
        return _keyColumn[0];
    }

    public void setKeyColumn(Column col) {
        _keyColumn[0] = col;
    }

    public ForeignKey getForeignKey() {
        return _fk;
    }

    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * The datastore type of the key.
     */
    protected int getKeyDataStoreTypeCode() {
        // Defaults to the key's own type code; an override changes the JDBC type chosen for the
        // key column and the type used when key values are written or matched.
        return getKeyTypeCode();
    }

    /**
     * The JDBC type of the key.
     */
    protected int getKeyJDBCType() {
        DBDictionary dict = getDBDictionary();
        // A key whose size is Mappings.LOB asks the dictionary for the large-object form of the
        // type.
        return dict.getJDBCType(getKeyDataStoreTypeCode(),
            getKeySize() == Mappings.LOB);
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Stores the key column by name and the value foreign key under "value-column", the
        // attribute names fromMappingInfo reads back.
        info.addAttribute("key-column", _keyColumn[0].getName());
        Mappings.setForeignKey(info, "value-column", _fk);
    }

    /**
     * Resolves and validates the key column and value foreign key from existing mapping info,
     * throwing an invalid-mapping error at the first check that fails.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // only maps with persistent values are supported
        if (getElementTypeCode() != TYPE_FCO)
            throw Mappings.invalidMapping("not-nmany-map", this,
                ColumnToManyMapFieldMapping.class);

        // The element type check runs before the base class, so a map with non-persistent values
        // fails with "not-nmany-map" before any base processing.
        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        Column keyColumn = table.getColumn(info.getAttribute("key-column"));
        // The key column must exist in the field's table and accept the key's JDBC type and size;
        // a missing column gives null and fails the same way.
        if (keyColumn == null || !keyColumn.isCompatible(getKeyJDBCType(),
            getKeySize()))
            throw Mappings.invalidMapping("bad-key-col", this,
                ColumnToManyMapFieldMapping.class);
        Table toTable = getElementTypeMapping().getTable();
        ForeignKey fk = Mappings.getForeignKey(info, "value-column",
            table, toTable);
        if (fk == null)
            throw Mappings.invalidMapping("no-elem-fk", this,
                ColumnToManyMapFieldMapping.class);

        // Fields are assigned only after every check passes, so a thrown exception leaves the
        // previous mapping in place.
        _keyColumn[0] = keyColumn;
        _fk = fk;

        // Only in adapt mode are indexes checked with DEFAULT, and a non-zero element delete
        // action overrides the foreign key's delete action and deferred flag.
        if (adapt) {
            Mappings.checkIndex(this, "key", getKeyIndexed(),
                _keyColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, "value", getElementIndexed(),
                _fk.getColumns(), Mappings.DEFAULT);

            if (getElementDeleteAction() != 0) {
                _fk.setDeleteAction(getElementDeleteAction());
                _fk.setDeferred(isElementDeleteActionDeferred());
            }
        }
    }

    /**
     * Returns false instead of throwing when the values are not persistent or the base mapping
     * declines, leaving both fields unchanged.
     */
    public boolean map() {
        if (getElementTypeCode() != TYPE_FCO)
            return false;
        if (!super.map())
            return false;

        Table table = getTable();
        Column keyColumn = Mappings.createColumn(this, "key",
            getKeyJDBCType(), getKeySize(), table);

        // create a value column for each primary key column of the
        // element table and join them in a new foreign key
        ClassMapping relMapping = getElementTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        DBDictionary dict = getDBDictionary();

        // The foreign key name is the field name plus "_value", adjusted by the dictionary to be
        // valid for this table and the element table.
        ForeignKey fk = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_value", table, relMapping.getTable()));
        String colName;
        Column col;
        // Element primary key columns ID and TYPE would yield ID_value and TYPE_value, as adjusted
        // by the dictionary; each copies its column's type, size and decimal digits and is joined
        // to it in order.
        for (int i = 0; i < pkCols.length; i++) {
            colName = dict.getValidColumnName(pkCols[i].getName() + "_value",
                table);
            col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }

        int deleteAction = getElementDeleteAction();
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);
        // The deferred flag is set even when no delete action is, unlike fromMappingInfo, which
        // touches it only with a non-zero action.
        fk.setDeferred(isElementDeleteActionDeferred());

        _keyColumn[0] = keyColumn;
        _fk = fk;

        // New mappings pass FALSE as the default for the key index and TRUE for the value columns,
        // where fromMappingInfo passes DEFAULT for both.
        Mappings.checkIndex(this, "key", getKeyIndexed(), _keyColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "value", getElementIndexed(),
            _fk.getColumns(), Mappings.TRUE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyColumn[0].ref();
        _fk.ref();
        _fk.refColumns();
    }

    /**
     * Returns the value (foreign key) columns; the key column comes from getKeyColumns instead.
     */
    public Column[] getColumns() {
        return _fk.getColumns();
    }

    public Column[] getKeyColumns() {
        return _keyColumn;
    }

    public void joinRelation(Joins joins) {
        joins.joinRelation(getName(), _fk, false, false);
    }

    public Object getDataStoreValue(Object val) {
        // Converts a value object using the element-table columns the foreign key points at.
        return getElementTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return store.load(getElementTypeMapping(), fetch, res);
    }

    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // select the key and the related values of the owning object
        Select sel = store.newSelect();
        sel.select(_keyColumn[0]);
        // Limits rows to those whose owner reference matches sm's object.
        super.wherePrimaryKey(sel, sm);
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);
        // Large result set maps load their values with EAGER_FETCH_SINGLE rather than EAGER_FETCH_MULTIPLE.
        int eager = (isLRS()) ? JDBCFetchConfiguration.EAGER_FETCH_SINGLE : JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE;
        sel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch, eager,
            joins);

        // A single result whose rows each carry one key and the joined element data.
        return new Result[]{ store.getResult(sel) };
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);
        // Unlike getResults, no eager fetching is asked for here.
        sel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch,
            JDBCFetchConfiguration.EAGER_FETCH_NONE, joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        sel.select(_keyColumn[0]);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // Base insert runs first, then one row per entry of the field's current value.
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    /**
     * Insert all entries in the map.
     */
    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no rows.
        if (map == null || map.size() == 0)
            return;
        // One secondary row is reused: the owner reference is set once, while key and value are
        // overwritten and flushed for each entry.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);

        Map.Entry entry;
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            row.setObject(_keyColumn[0], getKeyDataStoreValue(entry.getKey()),
                getKeyDataStoreTypeCode(), null);
            // The value's state supplies the primary key written into the foreign key columns.
            row.setForeignKey(_fk, ImplHelper.getState(entry.getValue()));
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // if the map is a change-tracking proxy and we're an owner
        // then update incrementally
        Map map = (Map) sm.fetchObject(getIndex());
        // Incremental updates need a proxy owned by this state manager at this field index whose
        // tracker is still tracking; anything else rewrites all rows.
        ChangeTracker ct = null;
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }
        if (ct == null || !ct.isTracking()) {
            // otherwise it's dirty: we don't know ANYTHING for sure, so have
            //to delete and re-insert
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        // The removed collection holds keys, each matched together with the owner reference to
        // delete its row.
        Collection rem = ct.getRemoved();
        Row row;
        Collection change;
        if (rem.size() > 0) {
            row = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, row);
            for (Iterator i = rem.iterator(); i.hasNext();) {
                row.whereObject(_keyColumn[0],
                    getKeyDataStoreValue(i.next()), getKeyDataStoreTypeCode(),
                    null);
                rm.flushSecondaryRow(row);
            }
        }

        // insert added entries, then point changed keys at their new values
        Object key;
        // Added keys get their current values from the map at flush time.
        Collection add = ct.getAdded();
        if (add.size() > 0) {
            row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, row);
            for (Iterator i = add.iterator(); i.hasNext();) {
                key = i.next();
                row.setObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                row.setForeignKey(_fk, ImplHelper.getState(map.get(key)));
                rm.flushSecondaryRow(row);
            }
        }
        // Changed keys keep their rows; only the foreign key is repointed, at rows matched by
        // owner and key.
        change = ct.getChanged();
        if (change.size() > 0) {
            row = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, row);
            for (Iterator i = change.iterator(); i.hasNext();) {
                key = i.next();
                row.setForeignKey(_fk, ImplHelper.getState(map.get(key)));
                row.whereObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(row);
            }
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // One delete covering every row that references the owner, rather than one per entry.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Clearing an embedded owner also removes its map rows.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Deleting an embedded owner also removes its map rows.
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

}
