/*
 * Maps a map field whose keys are persistent objects by storing each key in a string column as the
 * key object's class name, a colon and its object id text. Writing turns a key into that string
 * through PCObjects.getDataStoreValue, and reading parses it back with PCObjects.getObjectId and
 * loads the object through the store manager. Both fromMappingInfo and map check that the key type
 * is a persistent object before delegating to the superclass.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Mapping for a map whose keys are persistent objects, stored as a string
 * made of the object's class name and object id.
 *
 */
public class PCObjectToManyMapFieldMapping extends ColumnToManyMapFieldMapping
{
    ////////////////////////////////
    // ---- Metadata Constants ----
    ////////////////////////////////

    public static final String TYPE = "pc-many-map";

    /**
     * Class object for this mapping, passed to Mappings.invalidMapping when key validation fails;
     * it is looked up by name on first use and then reused.
     */
    private static Class pcObjectToManyMapFieldMappingClass = null;

    /**
     * Builds a mapping for the given field.
     */
    public PCObjectToManyMapFieldMapping (FieldMetaData meta)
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
        // Returns null when the key has no state manager or no object id, so such a key is written
        // as a null string.
        return PCObjects.getDataStoreValue(val);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        String str = res.getString(getKeyColumn());
        // A null column gives a null oid and so a null key; otherwise the text is split at its
        // first colon, the class is loaded through the configured class resolver and an oid is
        // built from the rest.
        Object oid = PCObjects.getObjectId(str, getKeyType(), store);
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
                (pcObjectToManyMapFieldMappingClass == null) ? (pcObjectToManyMapFieldMappingClass = classForName("kodo.jdbc.meta.PCObjectToManyMapFieldMapping")) : pcObjectToManyMapFieldMappingClass);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map()
    {
        // Returns false instead of throwing, and never reaches the superclass's map for a key that
        // is not a persistent object.
        if (getKeyTypeCode() != TYPE_PC_OBJECT)
            return false;
        return super.map();
    }

    static Class classForName(String className) {
       try {
          return Class.forName(className) ;
       } catch (java.lang.ClassNotFoundException e) {
          // A missing class surfaces as an Error, so callers need not handle a checked exception.
          throw new NoClassDefFoundError( e.getMessage() ) ;
       }
    }

}
