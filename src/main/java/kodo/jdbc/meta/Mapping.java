package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.RowManager;
import kodo.runtime.KodoStateManager;

/**
 * Represents a type of mapping between pc objects and the
 * data store.
 *
 */
public interface Mapping {

    /**
     * The mapping repository.
     */
    public MappingRepository getMappingRepository();

    /**
     * The mapping type code.
     */
    public String getMappingType();

    /**
     * Return information to persist this mapping.
     */
    public void toMappingInfo(MappingInfo info);

    /**
     * Initialize instance from the given info.
     *
     * @param adapt if true, the method should change the data store
     * to match the mapping information; otherwise it changes the mapping
     * info to match the data store
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt);

    /**
     * Add defaults for any missing mapping info. Return true if successful,
     * false otherwise.
     */
    public boolean map();

    /**
     * Add all completed mapping data to the given schema group.
     */
    public void reverseMap(SchemaGroup group, ReverseMappingTool tool);


    /**
     * The table for this mapping.
     */
    public Table getTable();

    /**
     * Refer the schema components necessary to function properly.
     */
    public void refSchemaComponents();

    /**
     * Insert the given state manager using the given row manager.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Update the given state manager using the given row manager.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Delete the given state manager using the given row manager.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Insert the given state manager using the given store manager.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Update the given state manager using the given store manager.
     */
    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Delete the given state manager using the given store manager.
     */
    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * These return Boolean rather than boolean, so null is a possible answer besides true and
     * false. Callers must handle all three.
     */
    public Boolean isCustomInsert(KodoStateManager sm);
    /**
     * Same three-way answer as isCustomInsert, for updates of the given instance.
     */
    public Boolean isCustomUpdate(KodoStateManager sm);
    /**
     * Same three-way answer as isCustomInsert, for deletes of the given instance.
     */
    public Boolean isCustomDelete(KodoStateManager sm);
}
