/*
 * Maps a map field whose keys are persistent objects and whose values are simple values. Each key
 * goes into a string column as the key object's class name, a colon and its oid text, while each
 * value is read from the value column by the element type code. Reading a key parses the string
 * back into an oid and loads the object through the store manager. fromMappingInfo throws and map
 * returns false when the key is not a persistent object or the element is not a value type; the
 * superclass runs only once both checks pass.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Mapping for maps whose keys are persistent objects, stored as a string
 * made of the object's class name and object id, and whose values are
 * simple values.
 *
 */
public class PCObjectToNMapFieldMapping extends ColumnMapFieldMapping
{
    ////////////////////////////////
    // ---- Metadata Constants ----
    ////////////////////////////////

    public static final String TYPE = "pc-n-map";

    /**
     * Class object for this mapping, passed to Mappings.invalidMapping for either failed check; it
     * is looked up by name on first use and then reused.
     */
    private static Class pcObjectToNMapFieldMappingClass = null;

    /**
     * Builds a mapping for the given field.
     */
    public PCObjectToNMapFieldMapping (FieldMetaData meta)
    {
        super(meta);
    }

    ///////////////////////////////
    // ---- Meta Data Methods ----
    ///////////////////////////////

    protected int getKeyDataStoreTypeCode()
    {
        // string type code
        return TYPE_STRING;
    }

    public Object getKeyDataStoreValue(Object val)
    {
        // For a key of class a.B whose oid text is 42, the stored string is a.B:42; a key with no
        // state manager or oid is written as null.
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        // The value is read directly by element type code with no object lookup, because
        // fromMappingInfo and map accept only value element types.
        return res.getObject(getValueColumn(), getElementTypeCode(), null);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        String str = res.getString(getKeyColumn());
        Object oid = PCObjects.getObjectId(str, getKeyType(), store);
        // The key object is loaded only when the column held a string; a null column gives a null
        // key.
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public String getMappingType()
    {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt)
    {
        // persistent-object keys only
        if (getKeyTypeCode() != TYPE_PC_OBJECT)
            throw Mappings.invalidMapping("not-pc-key", this, 
                (pcObjectToNMapFieldMappingClass == null) ? (pcObjectToNMapFieldMappingClass = classForName("kodo.jdbc.meta.PCObjectToNMapFieldMapping")) : pcObjectToNMapFieldMappingClass);
        // Runs after the key check, so a map failing both checks reports not-pc-key.
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-value", this, 
                (pcObjectToNMapFieldMappingClass == null) ? (pcObjectToNMapFieldMappingClass = classForName("kodo.jdbc.meta.PCObjectToNMapFieldMapping")) : pcObjectToNMapFieldMappingClass);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map()
    {
        // The same two conditions as fromMappingInfo, reported as false instead of an exception.
        if (getKeyTypeCode() != TYPE_PC_OBJECT
            || !Mappings.isValue(getElementTypeCode()))
            return false;

        return super.map();
    }

    static Class classForName(String className) {
       try {
          return Class.forName(className) ;
       } catch (java.lang.ClassNotFoundException e) {
          // A missing class surfaces as an Error rather than a checked exception.
          throw new NoClassDefFoundError( e.getMessage() ) ;
       }
    }

}
