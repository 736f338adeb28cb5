/*
 * Field mapping for fields that are not stored: it has no table and no columns, writes and loads
 * do nothing, and select adds nothing. It is accepted when the owning class uses NoneClassMapping
 * or when the field's management code is not 3. Otherwise fromMappingInfo throws
 * MappingInfoNotFoundException. Projections and null tests throw FatalInternalException, because
 * there is no column to read or compare.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Mapping for non-persistent fields. Does nothing.
 *
 */
public class NoneFieldMapping
    extends FieldMapping {

    public static final String TYPE = "none";

    /**
     * Constructor.
     *
     * @param field the metadata for this mapping's field
     */
    public NoneFieldMapping(FieldMetaData field) {
        super(field);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        // no-op
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Uses the same test as map, so any field map would refuse gets
        // MappingInfoNotFoundException here.
        if (!map())
            throw new MappingInfoNotFoundException();
    }

    public boolean map() {
        // Example: a field whose owner uses NoneClassMapping passes whatever its management code
        // is; a field with code 3 under any other class mapping gets false.
        return getOwnerMapping() instanceof NoneClassMapping ||
            getManagement() != 3;
    }

    public Table getTable() {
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

    public Column[] getColumns() {
        // Shared empty array, so callers iterating columns do nothing.
        return Mappings.EMPTY_COLUMNS;
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // Returns -1 without adding anything to the select.
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // no-op
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // no-op
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // There is no column to project from, so reaching this is an internal error.
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw new FatalInternalException();
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        // A null test needs a column, which this mapping lacks, so both SQL null checks fail hard.
        throw new FatalInternalException();
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        throw new FatalInternalException();
    }
}
