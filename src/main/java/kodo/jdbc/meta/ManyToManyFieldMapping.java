package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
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
 * A many-to-many field mapping maps a field that holds a collection of
 * objects each of which has a many-to-many association with this field's
 * instance.
 *
 */
public class ManyToManyFieldMapping
    extends AbstractCollectionFieldMapping {

    /**
     * The mapping type name of this mapping.
     */
    public static final String TYPE = "many-many";

    private ForeignKey _fk = null;

    public ManyToManyFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    /**
     * The foreign key column in the reference table corresponding to the
     * element of the collection of a many-to-many relationship.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * The foreign key column in the reference table corresponding to the
     * element of the collection of a many-to-many relationship.
     */
    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }


    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, "element-column", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Elements must be of TYPE_FCO. Any other element type rejects the mapping before the
        // superclass reads any info.
        if (getElementTypeCode() != TYPE_FCO)
            throw Mappings.invalidMapping("not-fco-coll", this, manyToManyClass
                        == null ? (manyToManyClass = classForName(
                        "kodo.jdbc.meta.ManyToManyFieldMapping")) 
                        : manyToManyClass);

        FieldMapping inverseField = getInverseOwnerMapping();
        // A declared inverse must also be a collection of TYPE_FCO elements, because both sides
        // share one join table.
        if (inverseField != null && !isFirstClassCollection(inverseField)) {
            throw Mappings.invalidMapping("bad-inverse", this, manyToManyClass
                    == null ? (manyToManyClass = classForName(
                    "kodo.jdbc.meta.ManyToManyFieldMapping"))
                    : manyToManyClass);
        }

        // The superclass must run first so getTable() below returns the join table the element key
        // is read from.
        super.fromMappingInfo(info, adapt);

            // must have an element foreign key
        Table table = getTable();
        Table toTable = getElementTypeMapping().getTable();
        ForeignKey fk = Mappings.getForeignKey(info, "element-column", table,
            toTable);
        if (fk == null)
            throw Mappings.invalidMapping("no-elem-fk", this,
                    manyToManyClass == null ? (manyToManyClass =
                            classForName
                    ("kodo.jdbc.meta.ManyToManyFieldMapping")) 
                    : manyToManyClass);
        _fk = fk;

        // Index checks and delete actions are applied only when adapting the schema, and only a
        // nonzero action overwrites the key's settings.
        if (adapt) {
            Mappings.checkIndex(this, getName(), getElementIndexed(),
                _fk.getColumns(), Mappings.DEFAULT);

            int deleteAction = getElementDeleteAction();
            if (deleteAction != 0) {
                _fk.setDeleteAction(deleteAction);
                _fk.setDeferred(isElementDeleteActionDeferred());
            }
        }

    }

    public boolean map() {
        // must have Collection field
        if (!isFirstClassCollection(this))
            return false;

        // if in an inverse relation with another field,
        // then use inverse join table and related foreign keys
        FieldMapping relField = getInverseOwnerMapping();
        if (relField != null) {
            // the other field must also be a many-many field
            if (!isFirstClassCollection(relField))
                return false;
            // The cast holds because isFirstClassCollection on relField passed just above.
            ManyToManyFieldMapping mmm = (ManyToManyFieldMapping) relField;

            // An inverse field reuses the owner's join table and swaps its keys: the owner's
            // element key becomes this field's ref key and the owner's ref key becomes this
            // element key, so both sides read the same rows. No columns are added here.
            super.map(mmm.getTable(), false);
            setRefForeignKey(mmm.getForeignKey());
            setForeignKey(mmm.getRefForeignKey());
            return true;
        }

        // create a join table for this relation
        DBDictionary dict = getDBDictionary();
        Table ownerTable = getOwnerMapping().getTable();
        String tableName = ownerTable.getName();
        // The table name starts with at most five characters of the owner table name, then "_" and
        // the field name. For owner "CUSTOMER" and field "orders" the candidate is "CUSTO_orders",
        // which the dictionary may still adjust to be valid and unique in the schema.
        int len = Math.min(tableName.length(), 5);
        tableName = tableName.substring(0, len);
        tableName = getDBDictionary().getValidTableName(tableName + "_" +
            getName(), ownerTable.getSchema());
        Table table = ownerTable.getSchema().addTable(tableName);
        // TYPE_ARRAY or any List type needs an order column so element positions survive a round
        // trip. Sets and plain collections are stored unordered.
        boolean order = getTypeCode() == TYPE_ARRAY ||
            (listClass == null ? 
            (listClass = classForName("java.util.List"))
            : listClass).isAssignableFrom(getType());
        if (!super.map(table, order))
            return false;

        // map the foreign keys
        createRefForeignKey(table);
        ClassMapping relMapping = getElementTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        ForeignKey fk = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_element", table, relMapping.getTable()));
        // One join-table column is added per primary key column of the element class and copies
        // its type, size and decimal digits, so a composite key yields a composite foreign key.
        // Names are field name, "_", then the key column name.
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(getName() + "_" +
                pkCols[i].getName(), table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }

        // configure delete action
        int deleteAction = getElementDeleteAction();
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);
        // The deferred flag is always set, but the delete action only when nonzero. A zero action
        // leaves the key's default.
        fk.setDeferred(isElementDeleteActionDeferred());
        _fk = fk;

        Mappings.checkIndex(this, getName(), getElementIndexed(),
            _fk.getColumns(), Mappings.TRUE);

        return true;
    }

    /**
     * Return true if the given field is of first-class-object many-many type.
     */
    private static boolean isFirstClassCollection(FieldMetaData fmd) {
        // Only TYPE_ARRAY and TYPE_COLLECTION count as collections here, and their element type
        // code must be TYPE_FCO.
        if (fmd.getTypeCode() != TYPE_ARRAY &&
            fmd.getTypeCode() != TYPE_COLLECTION)
            return false;
        return fmd.getElementTypeCode() == TYPE_FCO;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        ForeignKey[] fks;
        ClassMapping mapping1, mapping2;
        FieldMetaData fmd1, fmd2;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                // check if table is a join table and if so, create
                // related fields
                if (tool.getClassMapping(tabs[j]) == null
                    && isJoinTable(tabs[j], tool)) {
                    // check if we have two mapped fields and if so, relate
                    fks = tabs[j].getForeignKeys();
                    // isJoinTable has already ensured exactly two foreign keys, so indexes 0 and 1
                    // exist.
                    mapping1 = tool.getClassMapping(fks[0].getPrimaryKeyTable());
                    mapping2 = tool.getClassMapping(fks[1].getPrimaryKeyTable());
                    if (mapping1 != null && mapping2 != null) {
                        // Each side gets a Set field that points at the other class. The second
                        // field is made the inverse of the first, so only one side writes join
                        // rows.
                        fmd1 = reverseMap(fks[0], fks[1], mapping1, mapping2, tool);
                        fmd2 = reverseMap(fks[1], fks[0], mapping2, mapping1, tool);
                        if (fmd1 != null && fmd2 != null)
                            fmd2.setInverseOwner(fmd1.getName());
                    }
                }
            }
        }
    }

    /**
     * Return true if the given table is a join table. Assume it is a join table
     * if it has no primary key (unless primary keys on join tables are
     * allowed), has no inbound foreign keys, has exactly two outbound foreign
     * keys, and all its columns belong to those foreign keys.
     */
    public static boolean isJoinTable(Table table, ReverseMappingTool tool) {
        // must not have a primary key unless allowed
        if (!tool.getPrimaryKeyOnJoin() && table.getPrimaryKey() != null)
            return false;

        // two foreign keys to other tables and no references to this table?
        ForeignKey[] fks = table.getForeignKeys();
        // A table referenced by another foreign key is treated as an entity, not a join table.
        if (fks.length != 2 || fks[0].getRefCount() > 0 || fks[1].getRefCount() > 0)
            return false;

        // every column must be part of the two foreign keys
        if (fks[0].getColumns().length + fks[1].getColumns().length 
            != table.getColumns().length)
            return false;

        return true;
    }

    /**
     * Reverse map the given foreign keys, returning the new FieldMetaData.
     */
    private FieldMetaData reverseMap(ForeignKey ref, ForeignKey fk,
        ClassMapping parent, ClassMapping rel, ReverseMappingTool tool) {
        Class cls = rel.getDescribedType();
        String name = tool.getRelationName(cls, true, fk, false, parent);
        FieldMetaData meta = tool.newFieldMetaData(name,
            setClass == null ? (setClass = classForName("java.util.Set"))
            : setClass, parent);
        meta.setDeclaredElementType(cls);
        meta.setDeclaredElementTypeCode(TYPE_FCO);
        ManyToManyFieldMapping mapping = new ManyToManyFieldMapping(meta);
        mapping.setRefForeignKey(ref);
        mapping.setForeignKey(fk);
        if (tool.addFieldMapping(mapping, parent))
            return meta;
        return null;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _fk.ref();
        _fk.refColumns();
    }

    public Column[] getColumns() {
        return _fk.getColumns();
    }

    public Object getDataStoreValue(Object val) {
        return getElementTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public void joinRelation(Joins joins) {
        joins.joinRelation(getName(), _fk, false, false);
    }

    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        if (isLRS())
            return;

        // The batch select may return null when eager batching does not apply, and then nothing is
        // selected.
        sel = sel.batchSelect(this, getElementTypeMapping(), Select.BATCH_SELECT);
        if (sel == null)
            return;

        // The owner's primary key is selected with each element row so batched rows can be matched
        // back to their owner.
        sel.selectPrimaryKey(getOwnerMapping());
        Joins joins = sel.newJoins();
        join(joins);
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn(), joins);
            sel.orderBy(getOrderColumn(), true, joins);
        }
        joinRelation(joins);
        sel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch, JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE, joins);
    }

    public Object loadProjection(JDBCStoreManager store, JDBCFetchConfiguration
        fetch, Result res) throws SQLException {
        return store.load(getElementTypeMapping(), fetch, res);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        super.load(sm, store, fetch, res);

        // if this is an eager result, and the field has not yet been loaded
        // through another relation, use the result; do this AFTER loading
        // so that any cyclic persistence will find at least the proxy
        if (!isLRS() && fetch.getEagerFetchMode() == JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE
            && !sm.getLoaded().get(getIndex()))
            loadBatchedResult(sm, store, fetch, res, this);
    }

    protected Result getResult(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException {
        Select sel = store.newSelect();
        super.wherePrimaryKey(sel, sm);

        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);
        // Large result set fields use EAGER_FETCH_SINGLE and a fetch-configured result, so elements can
        // stream rather than load at once.
        int eager = (isLRS ()) ? JDBCFetchConfiguration.EAGER_FETCH_SINGLE : JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE;
        sel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch,
            eager, joins);

        if (getOrderColumn() != null) {
            sel.select(getOrderColumn());
            sel.orderBy(getOrderColumn(), true);
        }

        if (isLRS())
            return store.getResult(sel, fetch);
        return store.getResult(sel);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // Only the owning side writes join rows. The inverse side is persisted through its owner.
        if (getInverseOwner() == null) {
            insert(sm, rm, sm.fetchObject(getIndex()));
        }
    }

    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        Collection coll;
        // TYPE_ARRAY values are converted to a Collection first. Other values must already be
        // one.
        if (getTypeCode() == TYPE_ARRAY)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;

        // A null or empty value inserts no rows.
        if (coll == null || coll.size() <= 0)
            return;

            // flush values by inserting a row per element into the join table
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++) {
            row.setForeignKey(_fk, ImplHelper.getState(itr.next()));
            if (getOrderColumn() != null)
                row.setInt(getOrderColumn(), idx);
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // if this is an inverse relation, skip
        if (getInverseOwner() != null)
            return;

        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        if (obj instanceof Proxy) {
            Proxy proxy = (Proxy) obj;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // if we can't get a change tracker, just delete and re-insert
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, obj);
            return;
        }

        // delete only rows corresponding to removed elements
        Collection rem = ct.getRemoved();
        // Removed elements are deleted before additions are inserted, so an element removed and
        // re-added ends with one row.
        if (rem.size() > 0) {
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                delRow.whereForeignKey(_fk, ImplHelper.getState(itr.next()));
                rm.flushSecondaryRow(delRow);
            }
        }

        // insert only the added elements
        Collection add = ct.getAdded();
        if (add.size() > 0) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            // Added elements continue numbering from the tracker's next sequence, and the next
            // value is stored back so later adds do not reuse an order index. If two elements are
            // added at sequence 5, they get 5 and 6 and the tracker moves to 7.
            int seq = ct.getNextSequence();
            for (Iterator itr = add.iterator(); itr.hasNext(); seq++) {
                addRow.setForeignKey(_fk, ImplHelper.getState(itr.next()));

                // Ensure Order, add sequence
                if (getOrderColumn() != null) {
                    addRow.setInt(getOrderColumn(), seq);
                }
                rm.flushSecondaryRow(addRow);
            }
            ct.setNextSequence(seq);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm) throws SQLException {
        // Deletes every join row whose ref key matches this owner, whatever the element.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        // Clearing or deleting an embedded owner also removes its join rows.
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    /////////////////////
    // Utility Methods //
    /////////////////////

    static Class classForName(String className) {
        // A missing class is raised as NoClassDefFoundError, an unchecked error, so callers
        // declare nothing.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These fields cache classes loaded on first use. They are unsynchronized, so concurrent first
     * calls may each load the class, which yields the same Class.
     */
    static Class manyToManyClass;

    static Class listClass;
    
    static Class setClass;    
}
