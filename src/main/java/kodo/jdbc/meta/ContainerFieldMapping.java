package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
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

/**
 * Maps a container field.
 */
public abstract class ContainerFieldMapping
    extends ReferenceFieldMapping {

    public static final String CONTAINER_META = "jdbc-container-meta";
    
    /**
     * Boxed zero for appendValue when comparing against the meta column.
     */
    private static final Integer ZERO = new Integer (0);        
    
    private Column _metaColumn = null;

    public ContainerFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    public Column getMetaDataColumn() {
        return _metaColumn;
    }

    public void setMetaDataColumn(Column col) {
        _metaColumn = col;
    }

    /**
     * Return the value of jdbc-container-meta specified in field metadata.
     * 
     * @return 
     *      0 if the field does not have a jdbc-container-meta extension specified, 
     *      1 if the field has a jdbc-container-meta extension which is set to "true", 
     *      2 if the field has a jdbc-container-meta extension which is set to "false"
     */
    public int getContainerMeta () {
        // Null or any value other than "true" or "false" gives 0.
        String val = getStringExtension (CONTAINER_META);
        
        if ("true".equals (val))
            return 1;

        if ("false".equals (val))
            return 2;
        
        return 0;
    }
    
    /**
     * Set the value of jdbc-container-meta field.
     * 
     * @param meta 
     *      0 to remove the jdbc-container-meta extension if it exists, 
     *      1 to add the jdbc-container-meta extension with the value "true", 
     *      2 to add the jdbc-container-meta extension with the value "false"
     */
    public void setContainerMeta (int meta) {
        // Removing first keeps at most one extension; any value other than 1 or 2 just clears it.
        removeExtension (CONTAINER_META);

        if (meta == 1)
            addExtension (CONTAINER_META, "true");
        else if (meta == 2)
            addExtension (CONTAINER_META, "false");
    }
    
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Written under the same attribute name that fromMappingInfo reads back.
        if (_metaColumn != null)
            info.addAttribute("meta-column", _metaColumn.getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, true);
        String metaName = info.getAttribute("meta-column");
        Column metaColumn = getOwnerMapping().getTable().getColumn(metaName);

        // The extension is checked against the mapping info: when adapting it decides whether the
        // column is dropped or created, otherwise a mismatch is an error.
        int containerMeta = getContainerMeta ();
        
        if (adapt) {
            // if we have an explicit value specified as 'false', don't use
            // a meta column
            if (containerMeta == 2 && metaColumn != null) {
                Mappings.log("marked-no-meta", this, ContainerFieldMapping.class);
                metaColumn = null;
            }
            // if we have an explicit value specified as 'true' and there is no 
            // meta column, create a meta column
            else if (containerMeta == 1 && metaColumn == null) {
                Mappings.log("marked-meta", this, ContainerFieldMapping.class);
                
                // A missing name falls back to the field name plus "_meta".
                if (metaName == null)
                    metaName = getName() + "_meta";
                    
                metaColumn = createMetaColumn(metaName, getOwnerMapping().getTable());
            }
        } 
        else {
            if (containerMeta == 1 && metaName == null)
                throw Mappings.invalidMapping("marked-meta", this, ContainerFieldMapping.class);
                
            if (containerMeta == 2 && metaName != null)
                throw Mappings.invalidMapping("marked-no-meta", this, ContainerFieldMapping.class);

            if (metaName != null && metaColumn == null)
                throw Mappings.invalidMapping("no-meta-col", this, ContainerFieldMapping.class);
        }

        // Applies to both existing and newly created columns.
        if (metaColumn != null && !metaColumn.isCompatible(Types.INTEGER, 0))
            throw Mappings.invalidMapping("bad-meta-col", this, 
                ContainerFieldMapping.class);

        _metaColumn = metaColumn;
    }

    /**
     * Map the container by default. Creates a meta column only if the
     * container meta extension is set to "true"; otherwise clears it.
     */
    public boolean map() {
        Column metaColumn = null;
        if (getContainerMeta() == 1)
            metaColumn = createMetaColumn(getName() + "_meta", getOwnerMapping().getTable());
        _metaColumn = metaColumn;
        return true;
    }

    /**
     * Creates a new meta column on the given table with the given name.
     */
    private Column createMetaColumn(String name, Table table) {
        DBDictionary dict = getDBDictionary();
        // The dictionary may change the requested name, so the real column name can differ from
        // the argument.
        Column metaColumn = table.addColumn(dict.getValidColumnName(name, 
            table));
        metaColumn.setType(dict.getJDBCType(TYPE_BYTE, false));
        return metaColumn;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        if (_metaColumn != null)
            _metaColumn.ref();
    }

    /**
     * With a meta column, empty means not null and zero rows; without one this is only the row
     * count.
     */
    public void appendIsEmpty(SQLBuffer sql, Joins joins) {
        if (_metaColumn != null)
            sql.append(joins.getColumnAlias(_metaColumn)).append(" <> ").
                appendValue(ZERO).append(" AND ");

        // check also so that the query is correct if the column is 0 and there 
        // are elements 
        checkEmpty(sql, joins, true);
    }

    /**
     * Without a meta column a null container cannot be told from an empty one, so both map to the
     * zero-count check.
     */
    public void appendIsNull(SQLBuffer sql, Joins joins) {
        if (_metaColumn != null)
            sql.append(joins.getColumnAlias(_metaColumn)).append(" = ").
                appendValue(ZERO);
        else
            checkEmpty(sql, joins, true);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        if (_metaColumn != null)
            sql.append(joins.getColumnAlias(_metaColumn)).append(" <> ").
                appendValue(ZERO);
        else
            checkEmpty(sql, joins, false);
    }

    /**
     * Builds "0 = (SELECT COUNT(*) FROM <table> WHERE ...)" for empty and "0 < (...)" for
     * non-empty, correlating container rows to the owner row through the reference foreign key.
     */
    private void checkEmpty(SQLBuffer sql, Joins joins, boolean empty) {
        if (empty)
            sql.append("0 = ");
        else
            sql.append("0 < ");

        sql.append("(SELECT COUNT(*) FROM ").append(getTable()).
            append(" WHERE ");

        Column[] cols = getRefForeignKey().getColumns();
        Column[] pks  = getRefForeignKey().getPrimaryKeyColumns();

        // Shared across both loops so " AND " goes before every condition except the first,
        // whichever loop produces it.
        int count = 0;

        for (int i = 0; i < cols.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            // Foreign key columns and primary key columns are paired by index, so both arrays must
            // be the same length and order.
            sql.append(cols[i].getFullName()).append(" = ").
                append(joins.getColumnAlias(pks[i]));
        }

        // Constant primary key columns are matched against their fixed values rather than against
        // owner columns.
        pks = getRefForeignKey().getConstantPrimaryKeyColumns();

        for (int i = 0; i < pks.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            sql.append(joins.getColumnAlias(pks[i]));
            sql.append(" = ");
            sql.appendValue(getRefForeignKey().getConstant(pks[i]));
        }

        sql.append(")");
    }

    public void join(Joins joins) {
        super.join(joins, true);
    }

    public boolean containsSelectTables(Select sel) {
        // Always false without a meta column, since then no table is selected for this field.
        return _metaColumn != null && sel.getSelectedTables().
            contains(_metaColumn.getTable());
    }

    public boolean supportsTwoPartSelect() {
        return _metaColumn != null;
    }

    public int select(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
        // only select the meta column
        if (_metaColumn != null) {
            sel.select(_metaColumn);
            return 1;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // if there's a selected meta column and its value is 0, the
        // container is null
        if (_metaColumn != null && res.contains(_metaColumn)) {
            if (res.getInt(_metaColumn) == 0)
                sm.storeObject(getIndex(), null);
            return;
        }
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        updateMetaColumn(sm, rm, Row.ACTION_INSERT, sm.fetchObject(
            getIndex()));
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        updateMetaColumn(sm, rm, Row.ACTION_UPDATE, sm.fetchObject(
            getIndex()));
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        updateMetaColumn(sm, rm, Row.ACTION_UPDATE, null);
    }

    /**
     * The meta column stores 1 for a non-null container and 0 for a null one; without a meta
     * column nothing is written.
     */
    private void updateMetaColumn(KodoStateManager sm, RowManager rm,
        int action, Object val) throws SQLException {
        if (_metaColumn == null)
            return;

        Row row = rm.getRow(getOwnerMapping().getTable(), action, 
            sm, true);
        if (val == null)
            row.setInt(_metaColumn, 0);
        else
            row.setInt(_metaColumn, 1);
    }
}
