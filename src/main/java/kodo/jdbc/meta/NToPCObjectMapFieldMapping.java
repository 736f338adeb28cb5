/*
 * Maps a map-valued field whose keys are simple values kept in a key column and whose values are
 * related persistent objects kept as object-id strings in a value column. Both fromMappingInfo and
 * map require a value-typed key and a TYPE_PC_OBJECT element before handing off to
 * ColumnMapFieldMapping. Loading reads the stored string, turns it into an object id through
 * PCObjects and asks the store to load that object. The class passed to error reports is loaded
 * once and cached in a static field.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Value map field that stores primary key strings and maps them
 * to persistent objects.
 *
 */
public class NToPCObjectMapFieldMapping extends ColumnMapFieldMapping {

    /**
     * Mapping-type name returned by getMappingType.
     */
    public static final String TYPE = "n-pc-map";

    /**
     * Constructor.
     *
     * @param field the field metadata
     */
    public NToPCObjectMapFieldMapping(FieldMetaData field) {
        super(field);
    }

    protected int getDataStoreTypeCode() {
        // Values are declared as strings in the datastore because the value column holds object-id
        // strings.
        return TYPE_STRING;
    }

    public Object getDataStoreValue(Object val) {
        // Converts the related object into the form written to the value column, using PCObjects.
        return PCObjects.getDataStoreValue(val);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Rejects non-value keys before the parent reads the info; the class given to
        // invalidMapping is loaded on first use and then reused from the static cache.
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-val-key", this,
                nToPCObjectMapFieldMappingClass == null ?
                    (nToPCObjectMapFieldMappingClass = loadClass("kodo.jdbc.meta.NToPCObjectMapFieldMapping")) :
                    nToPCObjectMapFieldMappingClass);

        if (getElementTypeCode() != TYPE_PC_OBJECT)
            throw Mappings.invalidMapping("not-pc-value", this,
                nToPCObjectMapFieldMappingClass == null ?
                    (nToPCObjectMapFieldMappingClass = loadClass("kodo.jdbc.meta.NToPCObjectMapFieldMapping")) :
                    nToPCObjectMapFieldMappingClass);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Same two checks as fromMappingInfo, but the result is false here instead of an
        // exception.
        if (!Mappings.isValue(getKeyTypeCode()) ||
            getElementTypeCode() != TYPE_PC_OBJECT)
            return false;

        return super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // value column holds the object id string of the related object
        String val = res.getString(getValueColumn());
        // When no object id comes back, the result is null and the store is not asked to load
        // anything.
        Object oid = PCObjects.getObjectId(val, getElementType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // key is stored directly in the key column
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null);
    }

    static Class nToPCObjectMapFieldMappingClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Wraps the checked ClassNotFoundException in an Error, so the inline cache
            // expressions need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
