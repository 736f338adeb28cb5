/*
 * Base for collection and array fields stored in a join table, with a foreign key to the owner
 * row, one element column and an optional order column. map() names and creates the join table,
 * its foreign key and the element column, while fromMappingInfo() looks up an existing element
 * column instead. Writes go through secondary rows. insert() adds one row per element. update()
 * applies a proxy change tracker's removals and additions when this state manager owns the proxy
 * and tracking is on; otherwise it deletes all of the owner's rows and reinserts them.
 * getColumns() returns the one-slot _dataColumn array itself.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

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
 * A join-table column collection mapping that handles basic data types.
 *
 */
public abstract class ColumnCollectionFieldMapping
    extends AbstractCollectionFieldMapping {

    /**
     * One-slot array so that getColumns() and Mappings.checkIndex can use it directly; the slot is
     * filled by setColumn, fromMappingInfo or map.
     */
    private final Column[] _dataColumn = new Column[1];

    static Class class$kodo$jdbc$meta$ColumnCollectionFieldMapping;
    /**
     * Holds java.util.List once resolved; map() uses it to decide whether the field needs
     * ordering.
     */
    static Class class$java$util$List;

    /**
     * Constructor.
     */
    public ColumnCollectionFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    /**
     * Return the column that stores the element data.
     */
    public Column getColumn() {
        return _dataColumn[0];
    }

    public void setColumn(Column col) {
        _dataColumn[0] = col;
    }

    /**
     * Return the type code to use for the data columns.
     */
    protected int getDataStoreTypeCode() {
        // Defaults to the element type code; insert, update and the LOB check in getJDBCType all
        // read values through it.
        return getElementTypeCode();
    }

    /**
     * Get the JDBC type
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // An element size of Mappings.LOB selects the large-object form of the element's JDBC type.
        return dict.getJDBCType(this.getDataStoreTypeCode(),
            getElementSize() == Mappings.LOB);
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute("element-column", this._dataColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        Table table = getTable();
        Column col = table.getColumn(info.getAttribute("element-column"));
        // A missing column and a column incompatible with the element's JDBC type and size raise
        // the same error.
        if (col == null
                || !col.isCompatible(getJDBCType(), getElementSize()))
            throw Mappings.invalidMapping("bad-coll-col", this,
                    (class$kodo$jdbc$meta$ColumnCollectionFieldMapping != null ? class$kodo$jdbc$meta$ColumnCollectionFieldMapping
                    : (class$kodo$jdbc$meta$ColumnCollectionFieldMapping = loadClass("kodo.jdbc.meta.ColumnCollectionFieldMapping"))));
        _dataColumn[0] = col;
        // The index check runs only when adapting, with Mappings.DEFAULT, whereas map() passes
        // Mappings.FALSE.
        if (adapt)
            Mappings.checkIndex(this, getName(),
                getElementIndexed(), _dataColumn, Mappings.DEFAULT);
    }

    public boolean map() {
        // type codes: TYPE_COLLECTION or TYPE_ARRAY
        if (this.getTypeCode() != TYPE_COLLECTION
            && this.getTypeCode() != TYPE_ARRAY)
            return false;

        // set up join table
        Table ownerTable = getOwnerMapping().getTable();
        String tableName = ownerTable.getName();
        // The table name is built from at most the first five characters of the owner table name,
        // then "_" and the field name, and the dictionary may adjust the result. For example,
        // owner PERSON and field tags give PERSO_tags, and owner AB gives AB_tags.
        int len = Math.min(tableName.length(), 5);
        tableName = tableName.substring(0, len);
        tableName = getDBDictionary()
            .getValidTableName(tableName + "_" + getName(),
            ownerTable.getSchema());
        Table table = ownerTable.getSchema().addTable(tableName);
        // Ordering is requested for arrays and for List-assignable field types; a Set field, for
        // example, gets order == false.
        boolean order = getTypeCode() == TYPE_ARRAY
            || (class$java$util$List != null ? class$java$util$List
            : (class$java$util$List = loadClass("java.util.List")))
            .isAssignableFrom(getType());
        // If the superclass refuses the table, no foreign key or element column is created.
        if (!super.map(table, order))
            return false;

        // add foreign key to join table
        createRefForeignKey(table);

        Column col = Mappings.createColumn(this, "element",
            getJDBCType(), getElementSize(), table);
        _dataColumn[0] = col;
        Mappings.checkIndex(this, getName(), getElementIndexed(),
            _dataColumn, Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _dataColumn[0].ref();
    }

    /**
     * Returns the internal array rather than a copy, so callers see later setColumn changes.
     */
    public Column[] getColumns() {
        return _dataColumn;
    }

    ////////////////
    // Operations //
    ////////////////

    /**
     * Create a Result over this field's data.
     */
    protected Result getResult(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Selects the element column for the owner's primary key; when there is an order column,
        // it is added and used to order the rows.
        Select sel = store.newSelect();
        sel.select(getColumn());
        super.wherePrimaryKey(sel, sm);
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn());
            sel.orderBy(getOrderColumn(), true);
        }
        // Large-result-set fields pass the fetch configuration through to getResult; other fields
        // use the plain overload.
        if (isLRS())
            return store.getResult(sel, fetch);
        return store.getResult(sel);
    }

    /**
     * Override to support the order column with inserts.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // After the superclass insert, the element rows are written from the field's current
        // value.
        insert(sm, rm, sm.fetchObject(getIndex()));
    }

    /**
     * Insert a row for each of the given values, setting the order column
     * if there is one.
     */
    private void insert(KodoStateManager sm, RowManager rm, Object vals) throws SQLException {
        Collection coll;
        // Arrays are turned into a collection first so that both kinds share one loop.
        if (getTypeCode() == TYPE_ARRAY)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;
        // A null or empty value writes no join rows.
        if (coll == null || coll.size() <= 0)
            return;
        // One secondary row is reused: the owner key is set once, and each pass overwrites the
        // element (and index) before flushing. For example, the list [a, b, c] flushes three rows
        // with order values 0, 1 and 2.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        int idx = 0;
        Object el;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++) {
            el = itr.next();
            row.setObject(_dataColumn[0], getDataStoreValue(el),
                getDataStoreTypeCode(), null);
            if (getOrderColumn() != null)
                row.setInt(getOrderColumn(), idx);
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // The tracker is used only when the proxy belongs to this state manager at this field
        // index; in any other case the full delete-and-reinsert path below runs.
        if ((obj instanceof Proxy)) {
            Proxy proxy = (Proxy) obj;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }
        if (ct != null && ct.isTracking()) {
            // delete removed rows
            Collection rem = ct.getRemoved();
            if (rem.size() > 0) {
                Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
                // Each removed element causes one delete keyed by the owner's foreign key and the
                // element value, so duplicates of an element share a single match condition.
                super.whereRefForeignKey(sm, delRow);
                for (Iterator itr = rem.iterator(); itr.hasNext(); ) {
                    delRow.whereObject(_dataColumn[0],
                        getDataStoreValue(itr.next()), getDataStoreTypeCode(), null);
                    rm.flushSecondaryRow(delRow);
                }
            }

            // add changes
            Collection add = ct.getAdded();
            if (add.size() > 0) {
                Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
                super.setRefForeignKey(sm, addRow);
                // Order values continue from the tracker's sequence. For example, a next sequence
                // of 5 with two additions writes 5 and 6 and then stores 7 back.
                int seq = ct.getNextSequence();
                for (Iterator itr = add.iterator(); itr.hasNext(); seq++) {
                    addRow.setObject(_dataColumn[0],
                        getDataStoreValue(itr.next()), getDataStoreTypeCode(), null);
                    if (getOrderColumn() != null)
                        addRow.setInt(getOrderColumn(), seq);
                    rm.flushSecondaryRow(addRow);
                }
                ct.setNextSequence(seq);
            }
        } else {
            // set up delete of all rows of owner
            delete(sm, rm);
            // All current values are reinserted after every existing row for the owner has been
            // deleted.
            insert(sm, rm, obj);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Deletes every join-table row whose foreign key matches the owner.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Clearing an embedded owner also removes its join-table rows.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Deleting an embedded owner also removes its join-table rows.
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    /**
     * Resolves a class by name and turns ClassNotFoundException into an unchecked
     * NoClassDefFoundError that carries the same message.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException _x) {
            throw new NoClassDefFoundError(_x.getMessage());
        }
    }
}
