package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * For a JDBC map field mapping.
 *
 * Overrides the key and value loaders to
 * generate the object id of the related object and then load the
 * object.
 *
 *
 */
public class PCObjectMapFieldMapping extends ColumnMapFieldMapping
{

    /**
     * Mapping type identifier.
     */
    public static final String TYPE = "pc-map";

    public PCObjectMapFieldMapping(FieldMetaData owner) {
        super(owner);
    }

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return TYPE_STRING;
    }

    protected int getKeyDataStoreTypeCode() {
        return TYPE_STRING;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);

    }

    public Object getKeyDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Values and keys are decoded from their own columns with their own declared types; a null
        // oid yields null without a load.
        Object oid = PCObjects.getObjectId
            (res.getString(getValueColumn()), getElementType(), store);
        return (oid == null) ? null
            : store.load(oid, fetch);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        Object oid = PCObjects.getObjectId
            (res.getString(getKeyColumn()), getKeyType(), store);
        return (oid == null) ? null
            : store.load(oid, fetch);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // make sure this key and value types are supported, since we're 
        // overriding
        if (getKeyTypeCode() != TYPE_PC_OBJECT)
            throw Mappings.invalidMapping("not-pc-key", this,
                PCObjectMapFieldMapping.class);
        if (getElementTypeCode() != TYPE_PC_OBJECT)
            throw Mappings.invalidMapping("not-pc-value", this,
                PCObjectMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // overriding now means we should not handle non-pc-based maps
        // in superclass
        if (getKeyTypeCode() != TYPE_PC_OBJECT
            || getElementTypeCode() != TYPE_PC_OBJECT)
            return false;

        return super.map();
    }
}
