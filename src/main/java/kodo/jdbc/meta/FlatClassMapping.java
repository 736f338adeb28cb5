/*
 * Maps a persistent subclass onto its superclass's table. The version and class indicators, the
 * table, the primary key columns and the primary-key-as-id check are all read from and written to
 * the superclass mapping. fromMappingInfo rejects a class with no persistent superclass, and map
 * reports false in that case. This mapping adds no schema references, joins or row writes of its
 * own.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Class mapping for a subclass stored in its superclass's table; the
 * indicators, table and primary key come from the superclass mapping.
 *
 */
public class FlatClassMapping extends ClassMapping {

    public static final String TYPE = "flat";

    public FlatClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public VersionIndicator getVersionIndicator() {
        return getPCSuperclassMapping().getVersionIndicator();
    }

    public void setVersionIndicator(VersionIndicator version) {
        // Setting the version indicator here changes the superclass mapping, so the change is seen
        // through the superclass and through any other subclass that delegates to it.
        getPCSuperclassMapping().setVersionIndicator(version);
    }

    public ClassIndicator getClassIndicator() {
        return getPCSuperclassMapping().getClassIndicator();
    }

    public void setClassIndicator(ClassIndicator cls) {
        getPCSuperclassMapping().setClassIndicator(cls);
    }

    public Table getTable() {
        return getPCSuperclassMapping().getTable();
    }

    public Column[] getPrimaryKeyColumns() {
        return getPCSuperclassMapping().getPrimaryKeyColumns();
    }

    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        return getPCSuperclassMapping().isPrimaryKeyObjectId(hasAll);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Records nothing, because everything this mapping reports is held by the superclass mapping.
     */
    public void toMappingInfo(MappingInfo info) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Only the presence of a persistent superclass is checked; the info itself is not read.
        if (getPCSuperclass() == null)
            throw Mappings.invalidMapping("not-subclass", this,
                FlatClassMapping.class);
    }

    public boolean map() {
        return getPCSuperclass() != null;
    }

    public void refSchemaComponents() {
    }

    /**
     * No join is added, because getTable returns the superclass's own table.
     */
    public void joinSuperclass(Joins joins) {
    }

    /**
     * Insert, update and delete write no row data of their own.
     */
    public void insert(KodoStateManager sm, RowManager rm)
            throws SQLException {
    }

    public void update(KodoStateManager sm, RowManager rm)
            throws SQLException {
    }

    public void delete(KodoStateManager sm, RowManager rm)
            throws SQLException {
    }
}
