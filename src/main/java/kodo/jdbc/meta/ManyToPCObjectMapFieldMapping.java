package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Maps a java.util.Map field whose values are PC objects
 * to a series of columns.
 * Linked to "many-pc-map" string-type mapping code.
 *
 */
public class ManyToPCObjectMapFieldMapping
    extends ManyToColumnMapFieldMapping {
    public static final String TYPE = "many-pc-map";

    public ManyToPCObjectMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getDataStoreTypeCode() {
        // values are stored as strings
        return TYPE_STRING;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Element type code TYPE_PC_OBJECT is required; fromMappingInfo throws otherwise, while map returns false.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (getElementTypeCode() != TYPE_PC_OBJECT)
            throw Mappings.invalidMapping("not-pc-value", this,
                ManyToPCObjectMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        if (getElementTypeCode() != TYPE_PC_OBJECT)
            return false;
        return super.map();
    }

    /**
     * The string in the value column is turned into an object id for the element type. A null id
     * gives a null value without a load.
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        String val = res.getString(getValueColumn());
        Object oid = PCObjects.getObjectId(val, getElementType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }
}
