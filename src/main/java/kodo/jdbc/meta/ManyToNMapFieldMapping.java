/*
 * Maps a Map field with value-type values onto the columns managed by ManyToColumnMapFieldMapping,
 * adding only a check that the element type is a value type and reading each value directly from
 * the value column.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Maps a java.util.Map field to a series of columns provided
 * the value is a value-type.
 * Linked to "many-n-map" string-type mapping code.
 *
 */
public class ManyToNMapFieldMapping
    extends ManyToColumnMapFieldMapping {
    public static final String TYPE = "many-n-map";

    public ManyToNMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // fromMappingInfo throws for a non-value element type, while map returns false for it.
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-manyn-map", this,
                ManyToNMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        if (!Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // Converted by the element type code, so no related object is loaded.
        return res.getObject(getValueColumn(), getElementTypeCode(), null);
    }
}
