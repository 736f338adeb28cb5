/*
 * Maps a Map field whose keys and values are both persistent objects onto a join table, where each
 * row holds the owner reference, a key foreign key and a value foreign key. Either
 * fromMappingInfo, which reads both foreign keys from stored info, or map, which builds them from
 * the related types' primary keys, must run before the other methods, since they all use _keyFK
 * and _valFK. Loading runs two selects on the join table, one for keys and one for values, both
 * ordered by the key columns so their rows pair up. Writes use secondary rows: insert adds one row
 * per entry, delete drops every row of the owner, and update rewrites all rows or applies the
 * proxy's tracked changes.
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
 * Maps a java.util.Map field to a series of foreign keys, provided
 * both key and value are pc types.
 * Linked to "many-many-map" string-type mapping code.
 *
 */
public class ManyToManyMapFieldMapping
    extends AbstractMapFieldMapping
{
    public static final String TYPE = "many-many-map";

    /**
     * Join-table foreign key to the key type's table; null until fromMappingInfo or map assigns
     * it.
     */
    private ForeignKey _keyFK = null;
    /**
     * Join-table foreign key to the value type's table; null until fromMappingInfo or map assigns
     * it.
     */
    private ForeignKey _valFK = null;

    public ManyToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public ForeignKey getKeyForeignKey() {
        return _keyFK;
    }

    public void setKeyForeignKey(ForeignKey fk) {
        _keyFK = fk;
    }

    public ForeignKey getValueForeignKey() {
        return _valFK;
    }

    public void setValueForeignKey(ForeignKey fk) {
        _valFK = fk;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Stored under the same attribute names that fromMappingInfo reads back, "key-column" and
        // "value-column".
        Mappings.setForeignKey(info, "key-column", _keyFK);
        Mappings.setForeignKey(info, "value-column", _valFK);
    }

    /**
     * Both key and value must be persistence-capable (TYPE_FCO), or the mapping is rejected
     * before any foreign key is read. Both foreign keys run from this field's table: one to the
     * key type's table, one to the element type's table.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // TYPE_FCO: persistence-capable
        if (getKeyTypeCode () != TYPE_FCO || 
            getElementTypeCode () != TYPE_FCO )
            throw Mappings.invalidMapping("not-mm-map", this,
                ManyToManyMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        Table toTable = getKeyTypeMapping().getTable();
        ForeignKey keyFK = Mappings.getForeignKey(info, "key-column",
            table, toTable);
        if (keyFK == null)
            throw Mappings.invalidMapping("no-key-fk", this,
                ManyToManyMapFieldMapping.class);

        toTable = getElementTypeMapping().getTable();
        ForeignKey valFK = Mappings.getForeignKey(info, "value-column",
            table, toTable);
        if (valFK == null)
            throw Mappings.invalidMapping("no-elem-fk", this,
                ManyToManyMapFieldMapping.class);

        // Assigned only after both lookups succeed, so a missing value key throws without
        // replacing any foreign keys set earlier.
        _keyFK = keyFK;
        _valFK = valFK;

        // if adapting, check any indexes given in the mapping info
        if (adapt) {
            // Passes Mappings.DEFAULT here, whereas map passes Mappings.TRUE for the same columns.
            Mappings.checkIndex(this, "key", getKeyIndexed(),
                _keyFK.getColumns(), Mappings.DEFAULT);
            Mappings.checkIndex(this, "value", getElementIndexed(),
                _valFK.getColumns(), Mappings.DEFAULT);
            // set declared delete actions if given
            if (getKeyDeleteAction() != 0) {
                // Only a nonzero declared action is applied; with 0 the foreign key keeps the
                // action and deferral it was read with.
                _keyFK.setDeleteAction(getKeyDeleteAction());
                _keyFK.setDeferred(isKeyDeleteActionDeferred());
            }
            if (getElementDeleteAction() != 0) {
                _valFK.setDeleteAction(getElementDeleteAction());
                _valFK.setDeferred(isElementDeleteActionDeferred());
            }
        }
    }

    /**
     * Unlike fromMappingInfo, rejects a non-persistent key or value by returning false instead of
     * throwing.
     */
    public boolean map() {
        // TYPE_FCO: persistence-capable
        if (getKeyTypeCode () != TYPE_FCO || 
            getElementTypeCode () != TYPE_FCO )
            return false;

        if (!super.map()) return false;
        Table table = getTable();

        // build our columns using both sides join columns as a template

        ClassMapping relMapping = getKeyTypeMapping();
        // For a key type whose primary key column is ID, the loop adds ID_key (name adjusted by
        // the dictionary) with ID's type, size and decimal digits, joined to ID; a compound key
        // yields one column per key column.
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        DBDictionary dict = getDBDictionary();        
        
        ForeignKey keyFK= table.addForeignKey(
            dict.getValidForeignKeyName(
                getName() + "_key", table, relMapping.getTable()));
        String colName;
        Column col;
        for (int i = 0; i < pkCols.length; i++) {
            colName = dict.getValidColumnName
                (pkCols[i].getName() + "_key", table);
            col = table.addColumn(colName);            
            col.setType(pkCols[i].getType());        
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());            
            keyFK.join(col, pkCols[i]);
        }

        // Deferral is set even when no delete action is declared, unlike the adapt branch of
        // fromMappingInfo.
        int deleteAction = getKeyDeleteAction();
        if (deleteAction != 0)
            keyFK.setDeleteAction(deleteAction);
        keyFK.setDeferred(isKeyDeleteActionDeferred());

        // Same construction for the value type with the "_value" suffix, so key and value types
        // with the same primary key column names still get distinct columns.
        relMapping = getElementTypeMapping();
        pkCols = relMapping.getPrimaryKeyColumns();

        ForeignKey valFK = table.addForeignKey(
            dict.getValidForeignKeyName(
                getName() + "_value", table, relMapping.getTable()));
        for (int i = 0; i < pkCols.length; i++) {
            colName = dict.getValidColumnName
                (pkCols[i].getName() + "_value", table);
            col = table.addColumn(colName);            
            col.setType(pkCols[i].getType());        
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());                        
            valFK.join(col, pkCols[i]);
        }

        deleteAction = getElementDeleteAction();
        if (deleteAction != 0)
            valFK.setDeleteAction(deleteAction);
        valFK.setDeferred(isElementDeleteActionDeferred());

        _keyFK = keyFK;
        _valFK = valFK;

        // Both column sets take Mappings.TRUE here, against Mappings.DEFAULT in fromMappingInfo.
        Mappings.checkIndex(this, "key", getKeyIndexed(), _keyFK.getColumns(), Mappings.TRUE);
        Mappings.checkIndex(this, "value", getElementIndexed(), _valFK.getColumns(), Mappings.TRUE);

        return true;
    }

    /**
     * Marks both foreign keys and their columns as referenced along with the superclass's
     * components; needs _keyFK and _valFK already set.
     */
    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyFK.ref();
        _keyFK.refColumns();
        _valFK.ref();
        _valFK.refColumns();
    }

    /**
     * Value columns come back here, key columns from getKeyColumns.
     */
    public Column[] getColumns() {
        return _valFK.getColumns();
    }

    public Column[] getKeyColumns() {
        return _keyFK.getColumns();
    }

    /**
     * Converts a value object using the primary key columns the value foreign key points to;
     * getKeyDataStoreValue does the same through the key foreign key.
     */
    public Object getDataStoreValue(Object val) {
        return getElementTypeMapping().getDataStoreValue
            (val, _valFK.getPrimaryKeyColumns());
    }

    public Object getKeyDataStoreValue(Object val) {
        return getKeyTypeMapping().getDataStoreValue
            (val, _keyFK.getPrimaryKeyColumns());
    }

    public void joinRelation(Joins joins) {
        joins.joinRelation(getName(), _valFK, false, false);
    }

    public void joinKeyRelation(Joins joins) {
        // The ":key" suffix gives this join a name distinct from the value join, which uses the
        // bare field name.
        joins.joinRelation(getName() + ":key", _keyFK, false, false);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return store.load(getElementTypeMapping(), fetch, res);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return store.load(getKeyTypeMapping(), fetch, res);
    }

    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Large result set fields use single eager fetching, all others multiple.
        int eager = (isLRS()) ? JDBCFetchConfiguration.EAGER_FETCH_SINGLE : JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE;

        Select keySel = store.newSelect();
        super.wherePrimaryKey(keySel, sm);
        Joins joins = keySel.newJoins();
        joins.joinRelation(getName(), _keyFK, false, false);
        keySel.select(getKeyTypeMapping(), Select.SUBS_ANY, fetch, eager, joins);
        keySel.orderBy(_keyFK.getColumns(), true);

        // order values by the key columns too so both results line up
        Select valSel = store.newSelect();
        super.wherePrimaryKey(valSel, sm);
        joins = valSel.newJoins();
        joins.joinRelation(getName(), _valFK, false, false);
        valSel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch, eager, joins);
        valSel.orderBy(_keyFK.getColumns(), true);

        // Both start null so the catch closes only results actually opened; if the value query
        // fails, the key result is closed before the exception is rethrown.
        Result keyRes = null;
        Result valRes = null;
        try {
            keyRes = store.getResult(keySel);
            valRes = store.getResult(valSel);
            // Keys sit at index 0 and values at index 1.
            return new Result[]{ keyRes, valRes };
        } catch (SQLException se) {
            if (keyRes != null)
                keyRes.close();
            if (valRes != null)
                valRes.close();
            throw se;
        }
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _valFK, false, false);
        // No eager fetching here, unlike the selects built in getResults.
        sel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch, JDBCFetchConfiguration.EAGER_FETCH_NONE, 
            joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _keyFK, false, false);
        sel.select(getKeyTypeMapping(), Select.SUBS_ANY, fetch, JDBCFetchConfiguration.EAGER_FETCH_NONE, 
            joins);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no join rows.
        if (map == null || map.size() == 0)
            return;

        // row action 1: insert
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        // The owner reference is set once; the same row is reused, with only the key and value
        // foreign keys overwritten before each flush, so a two-entry map flushes two rows sharing
        // the owner.
        super.setRefForeignKey(sm, row);

        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();

            row.setForeignKey(_keyFK, ImplHelper.getState(entry.getKey()));
            row.setForeignKey(_valFK, ImplHelper.getState(entry.getValue()));
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // The change tracker is used only when the map is a proxy owned by this state manager at
        // this field index.
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // Without an active tracker the whole map is rewritten: every owner row is deleted, then
        // each current entry is inserted.
        if (ct == null || !ct.isTracking()) {
            // delete follow by re-insert
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        // row actions: 0 update, 1 insert, 2 delete
        Collection rem = ct.getRemoved();
        if (rem.size() > 0) {
            // Each removed key deletes the row matching the owner and that key's foreign key.
            Row row = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, row);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                row.whereForeignKey(_keyFK, ImplHelper.getState(itr.next()));
                rm.flushSecondaryRow(row);
            }
        }

        Collection add = ct.getAdded();
        if (add.size() > 0) {
            // Added keys insert their current value taken from the map, not a tracked one.
            Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, row);
            Object key;
            for (Iterator itr = add.iterator(); itr.hasNext();) {
                key = itr.next();
                row.setForeignKey(_keyFK, ImplHelper.getState(key));
                row.setForeignKey(_valFK, ImplHelper.getState(map.get(key)));
                rm.flushSecondaryRow(row);
            }
        }

        Collection change = ct.getChanged();
        if (change.size() > 0) {
            // Changed keys keep their row and only the value foreign key is updated; e.g. {a=x}
            // becoming {a=y, b=z} inserts (b, z) and updates a's row to y.
            Row row = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, row);
            Object key;
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                key = itr.next();
                row.setForeignKey(_valFK, ImplHelper.getState(map.get(key)));
                row.whereForeignKey(_keyFK, ImplHelper.getState(key));
                rm.flushSecondaryRow(row);
            }
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // delete all rows referencing the owner (row action 2: delete)
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        // After the superclass handling, the owner's join rows are deleted as well.
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        // After the superclass handling, the owner's join rows are deleted as well.
        delete(sm, rm);
    }
}
