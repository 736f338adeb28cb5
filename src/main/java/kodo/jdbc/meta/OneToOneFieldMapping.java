/*
 * Maps a field that holds one related persistent object through a foreign key, which either sits
 * in this field's table or, for an inverse relation, in the related table. `fromMappingInfo` or
 * `map` fills `_fk`, then `setInverseInfo` picks one of the three inverse constants, and that
 * value decides how joins, null tests, selects, loads and row writes behave. `select` either adds
 * a batch select or the raw foreign key columns. `load(..., Result)` turns those columns into an
 * object id kept as the state manager's impl data, and `load(sm, store, fetch)` later resolves
 * that id or runs its own query. `reverseMap` builds new one-to-one fields from schema foreign
 * keys that no mapping references yet.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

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
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;
import kodo.util.ImplHelper;

/**
 * Handles one-to-one relations.
 */
public class OneToOneFieldMapping
    extends ReferenceFieldMapping
{
    /**
     * Mapping type identifier.
     */
    public static final String TYPE = "one-one";

    /**
     * Return inverse info constant.
     */
    public static final int INVERSE_NONE = 0;

    /**
     * Return inverse info constant.
     */
    public static final int INVERSE_FIELD = 1;

    /**
     * Return inverse info constant.
     */
    public static final int INVERSE_COLUMNS = 2;

    /**
     * Foreign key backing the relation. For an inverse relation `map` builds it to join each
     * related primary key column to itself, so `setInverseInfo` can detect the inverse case.
     */
    private ForeignKey _fk = null;
    /**
     * Holds one of the INVERSE_* constants, recomputed by `setInverseInfo` whenever `_fk` is
     * assigned by `map` or `fromMappingInfo`. Writes and loads branch on it.
     */
    private int _inverse = INVERSE_NONE;
    /**
     * Cached result of `Mappings.isForeignKeyObjectId`, where -1 means not yet computed. `select`
     * and both `load` methods fill it lazily. Only the value 0 enables reading the related object
     * id straight from the foreign key columns.
     */
    private int _fkOid = -1;

    public OneToOneFieldMapping(FieldMetaData owner) {
        super(owner);
    }

    /**
     * Return the foreign key for this unidirectional relation.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * Return how this bidirectional relation is inversed.
     */
    public int getInverseType() {
        return _inverse;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, "column", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Only TYPE_FCO is accepted; map() and the inverse casts rely on the same code to
        // treat a field as a one-to-one.
        if (getTypeCode() != TYPE_FCO)
            throw Mappings.invalidMapping("not-fco", this, 
                OneToOneFieldMapping.class);

        super.fromMappingInfo(info, adapt, false);

        Table table = getTable();
        Table toTable = getTypeMapping().getTable();
        // Resolves the foreign key from the "column" entries of the mapping info, between this
        // field's table and the related class's table. A null result means the info describes no
        // usable key and is rejected below.
        ForeignKey fk = Mappings.getForeignKey(info, "column", table, toTable);
        if (fk == null)
            throw Mappings.invalidMapping("no-fk", this, 
                OneToOneFieldMapping.class);
        _fk = fk;
        // Must run after `_fk` is set, because the early return below depends on the computed
        // `_inverse`.
        setInverseInfo();

        // if we're not mapped by another field and we're adapting the 
        // schema, set the index and delete information
        if (!adapt || _inverse != INVERSE_NONE)
            return;

        // Index and delete-action settings go onto the foreign key only when this side owns the
        // columns and the schema is being adapted.
        Mappings.checkIndex(this, getName(), getIndexed(), fk.getColumns(), Mappings.DEFAULT);
        if (getDeleteAction() != 0) {
            _fk.setDeleteAction(getDeleteAction());
            _fk.setDeferred(isDeleteActionDeferred());
        }
    }

    public boolean map() {
        ClassMapping relMapping = getTypeMapping();
        if (relMapping == null)
            return false;
        Column[] pkCols = relMapping.getPrimaryKeyColumns();

        // check for mapped by relation
        FieldMapping relField = getInverseOwnerMapping();
        ForeignKey fk;
        // Mapped-by case: this side owns no columns and reuses the owning field's foreign key as
        // the ref key.
        if (relField != null) {
            // violates 1-1 relationships
            if (relField.getTypeCode() != TYPE_FCO)
                return false;

            // The cast assumes any FCO-typed inverse owner is a one-to-one mapping, and it relies
            // on that owner's foreign key already being set.
            setRefForeignKey(((OneToOneFieldMapping) relField).getForeignKey());
            // A key on the related table joining each primary key column to itself. Its first
            // column equals its first primary key column, which is exactly the test
            // `setInverseInfo` uses to return an inverse type.
            fk = relMapping.getTable().addForeignKey();
            for (int i = 0; i < pkCols.length; i++)
                fk.join(pkCols[i], pkCols[i]);
            _fk = fk;
            setInverseInfo();
            return true;
        }

        Table table = getOwnerMapping().getTable();
        DBDictionary dict = getDBDictionary();
        fk = table.addForeignKey(dict.getValidForeignKeyName
            (getName(), table, relMapping.getTable()));
        String colName;
        Column col;
        for (int i = 0; i < pkCols.length; i++) {
            // Column names join the field name and the related primary key column name: field
            // "owner" and key column "ID" give "owner_ID", which the dictionary may then alter to
            // make it valid for the table.
            colName = dict.getValidColumnName(getName() + "_"
                + pkCols[i].getName(), table);
            col = table.addColumn(colName);
            // The new column copies type, size and decimal digits from the referenced key column
            // so joins compare like values.
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }
        int deleteAction = getDeleteAction();
        if (deleteAction != 0) {
            fk.setDeleteAction(deleteAction);
            fk.setDeferred(isDeleteActionDeferred());
        }
        _fk = fk;
        Mappings.checkIndex(this, getName(), getIndexed(), 
            _fk.getColumns(), Mappings.TRUE);

        setInverseInfo();
        return true;
    }

    /**
     * Determine and set inverse type for this relation.
     */
    private void setInverseInfo() {
        // The key is inverse when its first local column is the same object as its first primary
        // key column, as built by `map` in the mapped-by case. FIELD is chosen when an inverse
        // owner field exists, COLUMNS otherwise. A key with no columns is always NONE.
        if (_fk.getColumns().length != 0 && _fk.getColumns()[0]
            == _fk.getPrimaryKeyColumns()[0]) {
            if (getInverseOwner() != null)
                _inverse = INVERSE_FIELD;
            else
                _inverse = INVERSE_COLUMNS;
        } else
            _inverse = INVERSE_NONE;
    }

    /**
     * Walks every table of every schema that has a class mapping and offers each of its foreign
     * keys as a new one-to-one field on that class. It does not change this mapping's own state.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                ClassMapping mapping = tool.getClassMapping(tabs[j]);
                if (mapping == null)
                    continue;
                
                ForeignKey[] fks = tabs[j].getForeignKeys();
                for (int k = 0; k < fks.length; k++) {
                    // only reverse map foreign keys that are not referenced
                    if (fks[k].getRefCount() > 0)
                        continue;
                    ClassMapping relMapping = tool.getClassMapping
                        (fks[k].getPrimaryKeyTable());
                    if (relMapping != null)
                        reverseMap(fks[k], mapping, relMapping, tool);
                }
            }
        }
    }

    /**
     * Reverse map a one-one field given its type and foreign key.
     */
    private void reverseMap(ForeignKey fk, ClassMapping parent, 
        ClassMapping rel, ReverseMappingTool tool) {
        Class cls = rel.getDescribedType();
        String name = tool.getRelationName(cls, false, fk, false, parent);
        // Creates the new field with the related class as its type, under the name the tool
        // derives from the key and the owning class. Its type code is forced to FCO, the code
        // `fromMappingInfo` requires.
        FieldMetaData meta = tool.newFieldMetaData(name, cls, parent);
        meta.setDeclaredTypeCode(TYPE_FCO);
        OneToOneFieldMapping mapping = new OneToOneFieldMapping(meta);
        mapping.setForeignKey(fk);
        tool.addFieldMapping(mapping, parent);
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // Marks the foreign key and its columns as referenced by this mapping; the reverse-mapping
        // pass checks these references through `getRefCount`.
        _fk.ref();
        _fk.refColumns();
    }

    public Column[] getColumns() {
        return _fk.getColumns();
    }

    public Object getDataStoreValue(Object val) {
        // Converts a related object into column values for the primary key columns the foreign key
        // points to.
        return getTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        if (_inverse == INVERSE_NONE) {
            join(joins);
            // With no local columns, "1 <> 1" is emitted so the IS NULL test is always false, and
            // `appendIsNotNull` emits "1 = 1" to match. Otherwise only the first foreign key
            // column is tested.
            if (_fk.getColumns().length == 0)
                sql.append("1 <> 1");
            else
                sql.append(joins.getColumnAlias(_fk.getColumns()[0])).
                    append(" IS ").appendValue(null);
        } else
            checkInverseNull(sql, joins, true);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        if (_inverse == INVERSE_NONE) {
            join(joins);
            if (_fk.getColumns().length == 0)
                sql.append("1 = 1");
            else
                sql.append(joins.getColumnAlias(_fk.getColumns()[0])).
                    append(" IS NOT ").appendValue(null);
        } else
            checkInverseNull(sql, joins, false);
    }

    /**
     * Check for an inverse row via a count subselect instead of a join.
     */
    private void checkInverseNull(SQLBuffer sql, Joins joins, boolean empty) {
        // Produces a test such as "0 = (SELECT COUNT(*) FROM T WHERE T.A_ID = t0.ID)". With empty
        // false it produces "0 < (...)", meaning at least one row points back at the joined row.
        if (empty)
            sql.append("0 = ");
        else
            sql.append("0 < ");
        sql.append("(SELECT COUNT(*) FROM ").append(getTable()).
            append(" WHERE ");

        Column[] cols = getRefForeignKey().getColumns();
        Column[] pks = getRefForeignKey().getPrimaryKeyColumns();
        // Counts conditions written so far so that " AND " goes only between conditions, across
        // both the column loop and the constant loop.
        int count = 0;
        for (int i = 0; i < cols.length; i++) {
            if (count > 0)
                sql.append(" AND ");
            sql.append(cols[i].getFullName()).append(" = ").
                append(joins.getColumnAlias(pks[i]));
            count++;
        }

        // Primary key columns fixed to constants add equality tests against those constant values.
        pks = getRefForeignKey().getConstantPrimaryKeyColumns();
        for (int i = 0; i < pks.length; i++) {
            if (count > 0)
                sql.append(" AND ");
            sql.append(joins.getColumnAlias(pks[i])).append(" = ").
                appendValue(getRefForeignKey().getConstant(pks[i]));
            count++;
        }

        sql.append(")");
    }

    public void join(Joins joins) {
        // Owning side joins through the field's own columns. Inverse sides join through the ref
        // foreign key with the inverse flag set.
        if (_inverse == INVERSE_NONE)
            super.join(joins, false);
        else
            joins.joinRelation(getName(), getRefForeignKey(), true, false);
    }

    public void joinRelation(Joins joins) {
        // Inverse relations add no relation join here; only the owning side joins to the related
        // table.
        if (_inverse == INVERSE_NONE)
            joins.joinRelation(getName(), _fk, false, false);
    }

    public boolean supportsTwoPartSelect() {
        return true;
    }

    /**
     * Returns -1 when nothing was added to the select, and 0 when the related data or its key
     * columns were added.
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eager) {
        // pc class and a foreign key?
        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(), _fk);

        // try cache
        Object oid = null;
        // Impl data holds an object id only in the `_fkOid == 0` mode, set by `load(..., Result)`.
        // If that object is already in the persistence manager's cache, no select is needed.
        if (_fkOid == 0 && sm != null)
            oid = sm.getImplData(this);
        if (oid != null
            && store.getPersistenceManager().getCachedObjectById(oid) != null)
            return -1;

        ClassMapping relMapping = getTypeMapping();
        // A null value setting of 2 allows an inner batch join. Any other setting uses an outer
        // join so owners with a null relation still come back.
        int batchType = (getNullValue() == 2) ? Select.BATCH_INNER : Select.BATCH_OUTER;

        // check for batch select
        Select batch = null;
        if (eager != JDBCFetchConfiguration.EAGER_FETCH_NONE)
            batch = sel.batchSelect(this, relMapping, batchType);
        if (batch != null) {
            Joins j = batch.newJoins();
            ForeignKey fk;
            boolean inverse;
            // For the owning side, `join` runs first so the relation join starts from the field's
            // table. The inverse side joins straight through the ref key, reversed.
            if (_inverse == INVERSE_NONE) {
                fk = _fk;
                inverse = false;
                join(j);
            } else {
                fk = getRefForeignKey();
                inverse = true;
            }

            // outer join unless null values are disallowed
            if (batchType == Select.BATCH_OUTER)
                j.outerJoinRelation(getName(), fk, inverse, false);
            else
                j.joinRelation(getName(), fk, inverse, false);
            batch.select(relMapping, Select.SUBS_ANY, fetch, JDBCFetchConfiguration.EAGER_FETCH_SINGLE, j);
            return 0;
        }

        // fallback to traditional eager fetching
        if (oid == null && _inverse == INVERSE_NONE && _fkOid == 0) {
            sel.select(_fk.getColumns(), super.getSelectJoins(sel));
            return 0;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result res) 
        throws SQLException {
        // check for batched result
        Result batch = null;
        // A batched result from `select` yields the related object at once, skipping the id-only
        // path below.
        if (fetch.getEagerFetchMode() != JDBCFetchConfiguration.EAGER_FETCH_NONE)
            batch = res.getBatchedResult(this);
        if (batch != null) {
            sm.storeObject(getIndex(), store.load(getTypeMapping(), 
                fetch, batch));
            return;
        }

        // pc class and a foreign key?
        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(), _fk);

        // Ids come from the result only for the owning side in `_fkOid` 0 mode, and only when no
        // id is already stored.
        if (_inverse != INVERSE_NONE || _fkOid != 0)
            return;
        if (sm != null && sm.getImplData(this) != null)
            return;

        ClassMapping relMapping = getTypeMapping();
        Column[] cols = _fk.getColumns();
        boolean seld = true;
        // Every foreign key column must be in the result. If any is missing the field stays
        // unloaded and `load(sm, store, fetch)` will query for it.
        for (int i = 0; seld && i < cols.length; i++)
            seld = res.contains(cols[i]);
        if (!seld)
            return;

        // A null id means the relation is null and is stored at once. Otherwise the id is kept as
        // impl data and resolved lazily by the other `load` or reused by `select`'s cache check.
        Object oid = relMapping.getObjectId(res, _fk);
        if (oid == null)
            sm.storeObject(getIndex(), null);
        else
            sm.setImplData(this, oid, false);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) 
        throws SQLException {
        // load relation as oid?
        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(), _fk);
        // A stored id lets the object be loaded by id without building a query.
        if (_fkOid == 0) {
            Object oid = sm.getImplData(this);
            if (oid != null) {
                sm.storeObject(getIndex(), store.load(oid, fetch));
                return;
            }
        }

        // Selects the related object restricted by the owner's primary key. The relation join is
        // added only for the owning side; an inverse field runs the select with no joins added
        // here.
        Select sel = store.newSelect();
        super.wherePrimaryKey(sel, sm);
        Joins joins = null;
        if (_inverse == INVERSE_NONE) {
            joins = sel.newJoins();
            joins.joinRelation(getName(), _fk, false, false);
        }
        sel.select(getTypeMapping(), Select.SUBS_ANY, fetch, JDBCFetchConfiguration.EAGER_FETCH_SINGLE, joins);
        Result res = store.getResult(sel);
        try {
            Object val = null;
            // Only the first row is used; no row stores null for the field.
            if (res.next())
                val = store.load(getTypeMapping(), fetch, res);
            sm.storeObject(getIndex(), val);
        }
        finally {
            // The result is closed in `finally` so a failure while loading cannot leak it.
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw new FatalInternalException(); // 1-1s don't support projection
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw new FatalInternalException(); // 1-1s don't support projection
    }

    public void insert(KodoStateManager sm, RowManager rm) 
        throws SQLException {
        // The owning field on the other side writes the shared key, so this side writes nothing.
        if (_inverse == INVERSE_FIELD)
            return;
        ClassMapping relMapping = getTypeMapping();

        // if the foreign key is in the related row, then update
        if (_inverse == INVERSE_COLUMNS) {
            // The key lives in the related row, so that row gets this object's id.
            updateInverse(sm, rm, sm, relMapping);
            return;
        }

        KodoStateManager relState = ImplHelper.getState(sm.fetchObject
            (getIndex()));
        Row row = super.getJoinedRow(rm, Row.ACTION_INSERT, sm, false);
        // The joined row can be null, and then no key value is written.
        if (row != null)
            row.setForeignKey(_fk, relState);
    }

    public void update(KodoStateManager sm, RowManager rm) 
        throws SQLException {
        if (_inverse == INVERSE_FIELD)
            return;
        ClassMapping relMapping = getTypeMapping();

        // null the rows which currently reference this one, then point
        // the related row at this one
        if (_inverse == INVERSE_COLUMNS) {
            // Clears every row that currently points at this object, then points the current
            // related row at it.
            nullInverse(sm, rm, relMapping);
            updateInverse(sm, rm, sm, relMapping);
            return;
        }

        KodoStateManager relState = ImplHelper.getState(sm.fetchObject
            (getIndex()));
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, false);
        if (row != null)
            row.setForeignKey(_fk, relState);
    }

    public void delete(KodoStateManager sm, RowManager rm) 
        throws SQLException {
        if (_inverse == INVERSE_FIELD)
            return;
        ClassMapping relMapping = getTypeMapping();

        // the foreign key is in the related row: clear it there
        if (_inverse == INVERSE_COLUMNS) {
            // If the field is loaded, only the known related row has its key cleared. Otherwise
            // every row referencing this object is nulled through a where clause.
            if (sm.getLoaded().get(getIndex()))
                updateInverse(sm, rm, null, relMapping);
            else
                nullInverse(sm, rm, relMapping);
            return;
        }

        super.delete(sm, rm);
        // Delete action code 2 makes the joined delete row also carry the foreign key to the
        // related object, when one exists.
        if (_fk.getDeleteAction() == 2) {
            KodoStateManager relState = ImplHelper.getState(sm.fetchObject
                (getIndex()));
            if (relState != null) {
                Row row = super.getJoinedRow(rm, Row.ACTION_DELETE, sm, false);
                row.setForeignKey(_fk, relState);
            }
        }
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm) 
        throws SQLException {
        // Only the owning side holds columns to null or rows to delete for an embedded value;
        // inverse sides are left untouched.
        if (_inverse == INVERSE_NONE) {
            Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, true);
            if (row != null)
                row.setForeignKey(_fk, null);
        }
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm) 
        throws SQLException {
        if (_inverse == INVERSE_NONE)
            super.delete(sm, rm);
    }

    /**
     * Set the inverse relation to null.
     */
    private void nullInverse(KodoStateManager sm, RowManager rm,
        ClassMapping relMapping) throws SQLException {
        // Acts on all rows of the related table as one update: it sets the ref key to null where
        // the ref key equals this object's id.
        Row row = rm.getAllRows(relMapping.getTable(), Row.ACTION_UPDATE);
        super.setRefForeignKey(null, row);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    /**
     * Update inverse relation to point to value.
     */
    private void updateInverse(KodoStateManager sm, RowManager rm,
        KodoStateManager value, ClassMapping relMapping)
        throws SQLException {
        KodoStateManager inverseState = ImplHelper.getState
            (sm.fetchObject(getIndex()));
        // A missing or deleted related object has no row to update.
        if (inverseState == null || inverseState.isDeleted())
            return;
        // A new related object gets its key value in its insert row. An existing one gets an
        // update row restricted by its primary key.
        int action = (inverseState.isNew()) ? Row.ACTION_INSERT : Row.ACTION_UPDATE;
        Row row = rm.getRow(relMapping.getTable(), action, inverseState, true);
        if (action == Row.ACTION_UPDATE)
            row.wherePrimaryKey(inverseState);
        // Writes `value`'s id into the related row's ref key, or null when `delete` passes null.
        super.setRefForeignKey(value, row);
    }
}
