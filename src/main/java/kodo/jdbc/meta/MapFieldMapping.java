/*
 * Maps a Map whose keys and values are both value types onto the columns managed by
 * ColumnMapFieldMapping, rejecting any other key or value type and reading keys and values
 * straight from their columns.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Maps a java.util.Map field to a series of columns provided
 * both key and value are value-types.
 * Linked to "map" string-type mapping code.
 *
 */
public class MapFieldMapping
    extends ColumnMapFieldMapping {
    public static final String TYPE = "map";

    public MapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The key is checked before the value, so a map failing on both reports "not-val-key".
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-val-key", this,
                MapFieldMapping.class);
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-value", this,
                MapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Returns false instead of throwing when either side is not a value type.
        if (!Mappings.isValue(getKeyTypeCode())
            || !Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        return res.getObject(getValueColumn(), getElementTypeCode(), null);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // Keys are read like values, converted by the key type code from the key column.
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null);
    }
}
