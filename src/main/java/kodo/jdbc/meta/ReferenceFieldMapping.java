package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Join;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Base class for fields that may be stored in a separate table reached through a foreign key back
 * to the owner's primary key; with no key the owner's table is used.
 */
public abstract class ReferenceFieldMapping
    extends FieldMapping {

    // the foreign key to join to the table to which we're related
    private ForeignKey _fk = null;

    // join type which the user has requested for this mapping; Join.TYPE_OUTER
    // or the default Join.TYPE_INNER
    private int _joinType = Join.TYPE_INNER;

    private static Class referenceFieldMappingClass = null;
    
    ///////////////////
    // ---- State ----
    ///////////////////

    /**
     * Builds a mapping for the given field.
     */
    public ReferenceFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The foreign key used to join to the field's table.
     */
    public ForeignKey getRefForeignKey() {
        return _fk;
    }

    /**
     * The foreign key used to join to the field's table.
     */
    public void setRefForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * Join type.
     */
    public int getRefJoinType() {
        return _joinType;
    }

    /**
     * Join type.
     */
    public void setRefJoinType(int joinType) {
        _joinType = joinType;
    }

    /**
     * Get the table containing the column. In the case of a foreign key this
     * is in the foreign table, not the owning class's table.
     */
    public Table getTable() {
        if (_fk != null)
            return _fk.getTable();

        // no foreign key: use the owner's table
        return getOwnerMapping().getTable();
    }

    ///////////////////////////////
    // ---- Meta Data Methods ----
    ///////////////////////////////

    public void toMappingInfo(MappingInfo info) {
        // make sure the fk is in the mapping info
        if (_fk != null) {
            // Only outer joins are written; the default inner join needs no attribute.
            if (_joinType == Join.TYPE_OUTER)
                info.addAttribute("ref-join-type", "outer");

            info.addAttribute("table", _fk.getTable().getFullName());
            Mappings.setForeignKey(info, "ref-column", _fk);
        }
    }

    protected void fromMappingInfo(MappingInfo info, boolean adapt,
        boolean fkRequired) {
        SchemaGroup schema = getMappingRepository().getSchemaGroup();

        // get referenced table
        String tableName = info.getAttribute("table");
        Table table = schema.findTable(tableName);
        // A missing table is only an error when one was named or a key is required; otherwise the
        // field lives in the owner's table.
        if (table == null && (tableName != null || fkRequired))
            throw Mappings.invalidMapping("no-ref-table", this, 
                (referenceFieldMappingClass == null) ? (referenceFieldMappingClass = classForName("kodo.jdbc.meta.ReferenceFieldMapping")) : referenceFieldMappingClass);
        if (table == null)
            return;

        // get foreign key that joins to the other table
        Table ownerTable = getOwnerMapping().getTable();
        _fk = Mappings.getForeignKey(info, "ref-column", table, ownerTable);
        if (_fk == null)
            throw Mappings.invalidMapping("no-ref-fk", this,
                (referenceFieldMappingClass == null) ? (referenceFieldMappingClass = classForName("kodo.jdbc.meta.ReferenceFieldMapping")) : referenceFieldMappingClass);

        // When the dictionary's join syntax cannot express an outer join, the request is logged
        // and the inner join stays in effect.
        if ("outer".equals(info.getAttribute("ref-join-type"))) {
            // check for dictionary support of outer joins; SYNTAX_TRADITIONAL
            // cannot express them
            if (getDBDictionary().getJoinSyntaxConstant() == Join.SYNTAX_TRADITIONAL)
                Mappings.log("cant-outer", this,
                    (referenceFieldMappingClass == null) ? (referenceFieldMappingClass = classForName("kodo.jdbc.meta.ReferenceFieldMapping")) : referenceFieldMappingClass);
            else
                _joinType = Join.TYPE_OUTER;
        }

        // Index and delete action changes are made only when the schema may be adapted.
        if (!adapt)
            return;

        // check the index on the foreign key columns
        int indexed = getRefIndexed();
        Mappings.checkIndex(this, getName(), indexed, _fk.getColumns(), Mappings.DEFAULT);

        // apply delete action of foreign key
        int fkAction = getRefDeleteAction();
        // Zero leaves the key's existing delete action and deferral as they are.
        if (fkAction != 0) {
            _fk.setDeleteAction(fkAction);
            _fk.setDeferred(isRefDeleteActionDeferred());
        }
    }

    public void refSchemaComponents() {
        if (_fk != null) {
            _fk.ref();
            _fk.refColumns();
        }
    }

    /**
     * Create the foreign-key for this mapping, if any. Call this method only
     * when you know that this mapping needs a new foreign key and column.
     */
    protected void createRefForeignKey(Table table) {
        // One new column per owner primary key column, copying type, size and digits so the join
        // matches exactly.
        Table ownerTable = getOwnerMapping().getTable();
        DBDictionary dict = getDBDictionary();
        _fk = table.addForeignKey(dict.getValidForeignKeyName(getName() 
            + "_ref", table, ownerTable));

        // cols
        Column[] pkCols = getOwnerMapping().getPrimaryKeyColumns();
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(pkCols[i].getName(),
                table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            _fk.join(col, pkCols[i]);
        }

        // delete action
        int deleteAction = getRefDeleteAction();
        if (deleteAction != 0)
            _fk.setDeleteAction(deleteAction);
        // Deferral is set even when the delete action stays at zero.
        _fk.setDeferred(isRefDeleteActionDeferred());

        int indexed = getRefIndexed();
        Mappings.checkIndex(this, getName(), indexed,
            _fk.getColumns(), Mappings.TRUE);
    }

    /**
     * Join to the table of this mapping, being sure to use the given foreign
     * key if there is one.
     */
    protected void join(Joins joins, boolean toMany) {
        if (_fk != null) {
            if (_joinType == Join.TYPE_OUTER)
                joins.outerJoin(_fk, true, toMany);
            else
                joins.join(_fk, true, toMany);
        }
    }

    ///////////////////////////////////////////
    // ---- Selecting and Data Fetching ----
    ///////////////////////////////////////////

    protected Joins getSelectJoins(Select sel) {
        if (_fk == null)
            return null;

        Joins joins = sel.newJoins();
        if (_joinType == Join.TYPE_OUTER)
            joins.outerJoin(_fk, true, false);
        else
            joins.join(_fk, true, false);
        return joins;
    }

    protected void wherePrimaryKey(Select sel, KodoStateManager sm) {
        if (_fk != null)
            sel.whereForeignKey(_fk, sm.getObjectId(true, true), 
                getOwnerMapping());
        else
            sel.wherePrimaryKey(sm.getObjectId(true, true), getOwnerMapping());
    }

    protected Row getJoinedRow(RowManager rm, int action, KodoStateManager sm,
        boolean nullEmbedded)
        throws SQLException {
        // row actions: ACTION_UPDATE, ACTION_INSERT or ACTION_DELETE
        Row row;
        // The delete-then-insert path is needed only for outer-joined rows, since such a row may
        // or may not exist; a plain update or any delete uses a single row.
        if (_fk == null || _joinType != Join.TYPE_OUTER || action == Row.ACTION_DELETE) {
            // if not doing an outer-joined insert or update, just grab a row
            // of the looked-up action
            row = rm.getRow(getTable(), action, sm, true);
        } else {
            // an update deletes the old joined row before inserting the new
            if (action == Row.ACTION_UPDATE) {
                // An update deletes the old joined row first, so the insert below never clashes
                // with an existing one.
                row = rm.getRow(getTable(), Row.ACTION_DELETE, sm, true);
                whereRefForeignKey(sm, row);
            }

            // only insert a joined row for a non-null value
            if (!nullEmbedded && !isNullValue(sm))
                row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            else
                row = null;
        }

        if (row != null) {
            // Inserts set the key columns; updates and deletes filter on them instead.
            if (row.getAction() == Row.ACTION_INSERT)
                setRefForeignKey(sm, row);
            else
                whereRefForeignKey(sm, row);
        }
        return row;
    }

    /**
     * Set the given row's where condition to the foreign key value of the
     * given state manager.
     */
    protected void whereRefForeignKey(KodoStateManager sm, Row row)
        throws SQLException {
        if (_fk != null)
            row.whereForeignKey(_fk, sm);
    }

    /**
     * Set the given row's foreign key value to the mapping's value.
     */
    protected void setRefForeignKey(KodoStateManager sm, Row row)
        throws SQLException {
        if (_fk != null)
            row.setForeignKey(_fk, sm);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // With no foreign key the data sits in the owner's row, which is deleted elsewhere.
        if (_fk != null) {
            Row row = rm.getRow(getTable(), Row.ACTION_DELETE, sm, true);
            row.whereForeignKey(_fk, sm);
        }
    }

    /**
     * Return true if the mapped member is null/zero.
     */
    private boolean isNullValue(KodoStateManager sm) {
        // Primitives count as null when they hold false or zero, so such values get no row in an
        // outer-joined table and read back as the default.
        switch (getTypeCode()) {
        case TYPE_BOOLEAN:
            return !sm.fetchBoolean(getIndex());
        case TYPE_BYTE:
            return sm.fetchByte(getIndex()) == 0;
        case TYPE_CHAR:
            return sm.fetchChar(getIndex()) == 0;
        case TYPE_DOUBLE:
            return sm.fetchDouble(getIndex()) == 0;
        case TYPE_FLOAT:
            return sm.fetchFloat(getIndex()) == 0;
        case TYPE_INT:
            return sm.fetchInt(getIndex()) == 0;
        case TYPE_LONG:
            return sm.fetchLong(getIndex()) == 0;
        case TYPE_SHORT:
            return sm.fetchShort(getIndex()) == 0;
        case TYPE_STRING:
            return sm.fetchString(getIndex()) == null;
        default:
            return sm.fetchObject(getIndex()) == null;
        }
    }

    static Class classForName(String className) {
       try {
          return Class.forName(className) ;
       } catch (java.lang.ClassNotFoundException e) {
          throw new NoClassDefFoundError( e.getMessage() ) ;
       }
    }

}
