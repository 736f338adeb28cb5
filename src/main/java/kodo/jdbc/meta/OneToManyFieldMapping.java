/*
 * Maps an array or collection of first-class related objects through a foreign key in the related
 * class's table that points back at the owner; this is the foreign key of the inverse one-to-one
 * field. map and fromMappingInfo check the types and set that ref foreign key, and reverseMap adds
 * Set fields to parent classes for the one-to-one keys it finds. Reads either batch-select
 * elements through the key or build a select on the owner's primary key, ordered by the optional
 * order column. Writes never touch the owner's own table. updateInverse sets the key, and the
 * order value if any, on each related row. update uses the proxy's change tracker when it can, and
 * otherwise clears every row and writes them all again.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOHelper;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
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
 * Maps a to-many (collection) relation using foreign keys.
 *
 */
public class OneToManyFieldMapping
    extends AbstractCollectionFieldMapping {

    public static final String TYPE = "one-many";

    private static final String PROCESSED = "-processed";

    /**
     * Constructor.
     *
     * @param field the field metadata
     */
    public OneToManyFieldMapping(FieldMetaData field) {
        super(field);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The element must be a first-class object before the parent reads the info.
        if (getElementTypeCode() != TYPE_FCO)
            throw Mappings.invalidMapping("not-fco-coll", this,
                oneToManyFieldMappingClass == null ?
                    (oneToManyFieldMappingClass = loadClass("kodo.jdbc.meta.OneToManyFieldMapping")) :
                    oneToManyFieldMappingClass);

        super.fromMappingInfo(info, adapt);

        // After the parent has parsed the info, the ref foreign key must live in the element
        // class's table, or the mapping is rejected as "bad-ref-fk".
        Table refTable = getRefForeignKey().getTable();
        if (!refTable.equals(getElementTypeMapping().getTable()))
            throw Mappings.invalidMapping("bad-ref-fk", this,
                oneToManyFieldMappingClass == null ?
                    (oneToManyFieldMappingClass = loadClass("kodo.jdbc.meta.OneToManyFieldMapping")) :
                    oneToManyFieldMappingClass);
    }

    public boolean map() {
        // Requires TYPE_ARRAY or TYPE_COLLECTION, element TYPE_FCO and an inverse owner of TYPE_FCO;
        // the cast below relies on that last check.
        if (getTypeCode() != TYPE_ARRAY &&
            getTypeCode() != TYPE_COLLECTION)
            return false;
        if (getElementTypeCode() != TYPE_FCO)
            return false;
        FieldMapping relField = getInverseOwnerMapping();
        if (relField == null || relField.getTypeCode() != TYPE_FCO)
            return false;
        OneToOneFieldMapping oom = (OneToOneFieldMapping) relField;
        // The collection is mapped onto the inverse one-to-one field's table, where the
        // back-pointing key lives.
        Table table = oom.getTable();

        // map order for arrays and lists
        boolean order = getTypeCode() == TYPE_ARRAY ||
            (listClass == null ? (listClass = loadClass("java.util.List")) : listClass).
            isAssignableFrom(getType());
        // The parent gets that table plus the order flag. For example, an ArrayList-typed field
        // gives true and a Set-typed field gives false. If the parent refuses, no ref foreign key
        // is set.
        if (!super.map(table, order))
            return false;

        // The inverse field's foreign key is reused, so one column serves both sides of the
        // relation.
        setRefForeignKey(oom.getForeignKey());
        return true;
    }

    /**
     * Runs only when the tool enables one-to-many relations. Every OneToOneFieldMapping declared
     * by any mapped table's class adds a collection field to the class mapped to that key's
     * primary-key table.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        if (!tool.getOneToManyRelations())
            return;
        Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                ClassMapping relMapping = tool.getClassMapping(tables[j]);
                if (relMapping == null)
                    continue;
                FieldMapping[] fields = relMapping.getDeclaredFieldMappings();
                for (int k = 0; k < fields.length; k++) {
                    if (fields[k] instanceof OneToOneFieldMapping) {
                        OneToOneFieldMapping oom = (OneToOneFieldMapping)
                            fields[k];

                        ClassMapping mapping = tool.
                            getClassMapping(oom.getForeignKey().
                                getPrimaryKeyTable());
                        reverseMap((OneToOneFieldMapping) fields[k], mapping,
                            tool);
                    }
                }
            }
        }
    }

    private void reverseMap(OneToOneFieldMapping inverse, ClassMapping parent,
        ReverseMappingTool tool) {
        // add a one-many relation to the parent class mapping that
        // refers to related instance
        Class cls = inverse.getOwner().getDescribedType();
        String name = tool.getRelationName(cls, true, inverse.getForeignKey(),
            true, parent);
        // The new field is Set-typed, named by the tool, holds the inverse's owner class as its
        // elements, and names the inverse field as its owner.
        FieldMetaData meta = tool.newFieldMetaData(name,
            setClass == null ? (setClass = loadClass("java.util.Set")) : setClass,parent);
        meta.setDeclaredElementType(cls);
        meta.setDeclaredElementTypeCode(TYPE_FCO);
        meta.setInverseOwner(inverse.getName());
        OneToManyFieldMapping mapping = new OneToManyFieldMapping(meta);
        // The ref foreign key is set directly from the inverse, since map is not run on this
        // generated mapping.
        mapping.setRefForeignKey(inverse.getForeignKey());
        tool.addFieldMapping(mapping, parent);
    }

    public Column[] getColumns() {
        // Collection columns are the element class's primary key columns.
        return getElementTypeMapping().getPrimaryKeyColumns();
    }

    public Object getDataStoreValue(Object val) {
        ClassMapping typeMapping = getElementTypeMapping();
        // Converts an element into its primary key values, using the element mapping's key
        // columns.
        return typeMapping.getDataStoreValue(val,
            typeMapping.getPrimaryKeyColumns());
    }

    public void join(Joins joins) {
        // Joins from the owner to the elements through the ref foreign key, under this field's
        // name.
        joins.joinRelation(getName(), getRefForeignKey(), true, true);
    }

    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // can't batch lrs
        if (isLRS())
            return;

        // Asks for a batch select of the element mapping; a null result means no batching, so
        // nothing is selected eagerly.
        sel = sel.batchSelect(this, getElementTypeMapping(), Select.BATCH_SELECT);
        if (sel == null)
            return;
        // The owner's primary key is selected next to the elements, which are reached through the
        // ref-key join built below.
        sel.selectPrimaryKey(getOwnerMapping());
        Joins joins = sel.newJoins();
        join(joins);
        // When an order column exists, it is selected and ordered on through the same joins.
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn(), joins);
            sel.orderBy(getOrderColumn(), true, joins);
        }
        sel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch, JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE, joins);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return store.load(getElementTypeMapping(), fetch, res);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // After the parent load, a non-LRS field that is still unloaded under multiple eager
        // fetching is filled from the batched result.
        super.load(sm, store, fetch, res);

        // check for parallel batch result
        if (!isLRS() && fetch.getEagerFetchMode() == JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE
            && !sm.getLoaded().get(getIndex()))
            loadBatchedResult(sm, store, fetch, res, this);
    }

    protected Result getResult(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Selects elements whose key matches this owner's primary key. Large result sets use
        // single eager fetching and the fetch-aware getResult; others use multiple eager fetching.
        Select sel = store.newSelect();
        super.wherePrimaryKey(sel, sm);
        int eager = (isLRS()) ? JDBCFetchConfiguration.EAGER_FETCH_SINGLE : JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE;
        sel.select(getElementTypeMapping(), Select.SUBS_ANY, fetch, eager);
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn());
            sel.orderBy(getOrderColumn(), true);
        }
        return (isLRS()) ? store.getResult(sel, fetch) : store.getResult(sel);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // With an inverse owner and no order column, nothing more is written here; otherwise the
        // key or the order values are set on each element.
        if (getInverseOwner() != null && getOrderColumn() == null)
            return;

        // Passes the field's current value to the element writer.
        insert(sm, rm, sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        Collection coll;
        // Values of TYPE_ARRAY are turned into a Collection first.
        if (getTypeCode() == TYPE_ARRAY)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;
        // A null or empty value writes nothing.
        if (coll == null || coll.size() == 0)
            return;

        ClassMapping relMapping = getElementTypeMapping();
        // Order values start at 0 and follow iteration order, so three elements get 0, 1 and 2.
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++)
            updateInverse(itr.next(), relMapping, rm, sm, idx);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        if (getInverseOwner() != null && getOrderColumn() == null)
            return;

        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // The tracker is used only when the value is a proxy owned by this state manager at this
        // field index.
        if (obj instanceof Proxy) {
            Proxy proxy = (Proxy) obj;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // Removed elements have their key cleared (null owner, order 0). Added ones are numbered
        // from the next sequence: with next 5 and two additions they get 5 and 6, and the next
        // sequence becomes 7.
        if (ct != null && ct.isTracking()) {
            // null the reference of each removed element
            ClassMapping relMapping = getElementTypeMapping();
            Collection rem = ct.getRemoved();
            for (Iterator itr = rem.iterator(); itr.hasNext();)
                updateInverse(itr.next(), relMapping, rm, null, 0);

            // insert each new
            Collection add = ct.getAdded();
            int seq = ct.getNextSequence();
            for (Iterator itr = add.iterator(); itr.hasNext(); seq++)
                updateInverse(itr.next(), relMapping, rm, sm, seq);
            ct.setNextSequence(seq);
        } else {
            // delete all first
            delete(sm, rm);

            // insert all
            insert(sm, rm, obj);
        }
    }

    /**
     * With an inverse owner, delete writes nothing, so in update's fallback branch only the
     * re-insert runs.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        if (getInverseOwner() != null)
            return;

        ClassMapping relMapping = getElementTypeMapping();
        // One update row covers every row of the element table. It nulls the ref key wherever that
        // key equals this owner, so all elements are detached in a single statement.
        Row row = rm.getAllRows(relMapping.getTable(), Row.ACTION_UPDATE);
        super.setRefForeignKey(null, row);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Embedded clearing also detaches all related rows, after the parent's work.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    /**
     * Point the given related instance's foreign key at the owner
     * (or null it when no owner is given), and/or update its order value.
     *
     * @param inverse the related instance to update
     * @param sm the owning state manager, or null to clear the reference
     * @param order the updated order value for the related object
     */
    private void updateInverse(Object inverse, ClassMapping relMapping,
        RowManager rm, KodoStateManager sm, int order)
        throws SQLException {
        // Null and deleted elements are skipped, so no row is written for them.
        if (inverse == null || JDOHelper.isDeleted(inverse))
            return;
        // new instances get an insert row, others an update row
        int action = Row.ACTION_UPDATE;
        // New instances take an insert row (ACTION_INSERT), since their row is not written yet; others
        // take an update row.
        if (JDOHelper.isNew(inverse))
            action = Row.ACTION_INSERT;

        KodoStateManager inverseState = ImplHelper.getState(inverse);
        // Gets or creates the row for this element and action in the element table.
        Row row = rm.getRow(relMapping.getTable(), action, inverseState,
            true);
        // Update rows need the element's primary key as their where clause; insert rows already
        // belong to that element.
        if (action == Row.ACTION_UPDATE)
            row.wherePrimaryKey(inverseState);
        // Points the key at the owner given in sm, or clears it when sm is null.
        super.setRefForeignKey(sm, row);
        if (getOrderColumn() != null)
            row.setInt(getOrderColumn(), order);
    }

    static Class oneToManyFieldMappingClass;
    static Class listClass;
    static Class setClass;
    /**
     * Shared loader for the lazily cached class fields. A missing class becomes
     * NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
