/*
 * Base class for indicator mappings that belong to a ClassMapping. The owner set through
 * setOwnerMapping supplies the mapping repository, the table and the database dictionary.
 * setOwnerMapping must therefore be called before those getters, which otherwise throw on a null
 * owner. The schema, select and row-writing hooks do nothing, select returns false, and each
 * isCustom check returns FALSE, so subclasses override only the hooks they need.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Common implementation of {@link Mapping} for indicators such as
 * {@link ClassIndicator} and {@link VersionIndicator}. This class holds
 * the {@link ClassMapping} instance which owns this mapping, and delegates
 * to the owner for various schema tasks.
 *
 */
public abstract class Indicator implements Mapping {

    /**
     * Null until setOwnerMapping is called; the repository, table and dictionary getters all go
     * through it.
     */
    private ClassMapping _owner = null;

    public MappingRepository getMappingRepository() {
        return _owner.getMappingRepository();
    }

    public ClassMapping getOwnerMapping() {
        return _owner;
    }

    public void setOwnerMapping(ClassMapping owner) {
        _owner = owner;
    }

    public abstract String getMappingType();

    public abstract boolean map();

    public abstract void toMappingInfo(MappingInfo info);

    public abstract void fromMappingInfo(MappingInfo info, boolean adapt);

    /**
     * Adds nothing to the select by default.
     */
    public boolean select(Select sel) {
        return false;
    }

    public Table getTable() {
        return _owner.getTable();
    }

    public void refSchemaComponents() {
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
    }

    public void insert(KodoStateManager sm, RowManager rm)
            throws SQLException {
    }

    public void update(KodoStateManager sm, RowManager rm)
            throws SQLException {
    }

    public void delete(KodoStateManager sm, RowManager rm)
            throws SQLException {
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * These store-manager overloads do nothing by default, like the row-manager ones above.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
            throws SQLException {
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
            throws SQLException {
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
            throws SQLException {
    }

    /**
     * Return the DB dictionary for the current database.
     */
    protected DBDictionary getDBDictionary() {
        // Goes through getOwnerMapping, so a subclass that overrides it also changes where the
        // dictionary comes from.
        return getOwnerMapping().getDBDictionary();
    }

}
