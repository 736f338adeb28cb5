/*
 * Class mapping that stores nothing: it has no table, no primary key columns and no version or
 * class indicator, and insert, update and delete write no rows. It is accepted only when the class
 * mapping name is exactly "none". Its indicator setters accept only null, and any other value
 * raises FatalInternalException.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Mapping for non-persistent types. Does nothing.
 *
 */
public class NoneClassMapping
    extends ClassMapping {

    public static final String TYPE = "none";

    /**
     * Constructor.
     *
     * @param meta the metadata for this mapping's class
     */
    public NoneClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        // no-op
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // no-op
    }

    public boolean map() {
        // TYPE is the receiver, so a null mapping name yields false rather than an exception.
        return TYPE.equals(getClassMappingName());
    }

    public Table getTable() {
        // Callers get null, since no table exists for this class.
        return null;
    }

    public void refSchemaComponents() {
        // no-op
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // no-op
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // no-op
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // no-op
    }

    public VersionIndicator getVersionIndicator() {
        return null;
    }

    public void setVersionIndicator(VersionIndicator version) {
        // Null matches the absent indicator; a real indicator has nowhere to be stored, so it is
        // treated as an internal error.
        if (version != null)
            throw new FatalInternalException();
    }

    public ClassIndicator getClassIndicator() {
        return null;
    }

    public void setClassIndicator(ClassIndicator ind) {
        if (ind != null)
            throw new FatalInternalException();
    }

    public Column[] getPrimaryKeyColumns() {
        // Returns the shared empty array instead of null, so callers can loop over it safely.
        return Mappings.EMPTY_COLUMNS;
    }

    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        // There are no key columns, so the object id never matches a primary key.
        return false;
    }

    public void joinSuperclass(Joins joins) {
        // no-op
    }
}
