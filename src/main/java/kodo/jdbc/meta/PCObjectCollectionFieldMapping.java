package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Mapping type that stores instances of persistence-capable types in
 * a collection column.
 *
 *
 */
public class PCObjectCollectionFieldMapping 
    extends ColumnCollectionFieldMapping {

    /**
     * Mapping type identifier.
     */
    public static final String TYPE = "pc-collection";

    public PCObjectCollectionFieldMapping(FieldMetaData owner) {
        super(owner);
    }

    /**
     * Same data store code as PCObjectMapFieldMapping uses for keys and values.
     */
    protected int getDataStoreTypeCode() {
        return TYPE_STRING;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // The column holds a string form of the related oid; a null oid gives a null element
        // without loading.
        Object oid = PCObjects.getObjectId
            (res.getString(getColumn()), getElementType(), store);
        return (oid == null) ? null
            : store.load(oid, fetch);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // make sure this type is supported, since we're overriding
        if (getElementTypeCode() != TYPE_PC_OBJECT)
            throw Mappings.invalidMapping("not-pc-coll", this,
                PCObjectCollectionFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // overriding now means we should not handle non-pc-based collections
        // in superclass
        if (getElementTypeCode() != TYPE_PC_OBJECT)
            return false;

        return super.map();
    }
}
