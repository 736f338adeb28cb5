package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping for a persistent object reference stored as a string made of
 * the object's class name and object id.
 * Represented as a single-value field.
 *
 */
public class PCObjectOneToOneFieldMapping extends ColumnFieldMapping
{
    ////////////////////////////////
    // ---- Metadata Constants ----
    ////////////////////////////////

    public static final String TYPE = "pc";

    /**
     * Cached Class for error reporting; filled lazily by classForName on the first failed type
     * check, so a race at worst looks the class up twice.
     */
    private static Class pcObjectOneToOneFieldMappingClass = null;

    /**
     * Builds a mapping for the given field.
     */
    public PCObjectOneToOneFieldMapping (FieldMetaData meta)
    {
        super(meta);
    }

    ///////////////////////////////
    // ---- Meta Data Methods ----
    ///////////////////////////////

    protected int getDataStoreTypeCode()
    {
        // string type code
        return TYPE_STRING;
    }

    public Object getDataStoreValue(Object val)
    {
        return PCObjects.getDataStoreValue(val);
    }

    public String getMappingType()
    {
        return TYPE;
    }

    /**
     * Rejects the mapping before the superclass reads any column info, so a field that is not a
     * persistent-object reference never gets a string column configured.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt)
    {
        // persistent-object fields only
        if (getTypeCode() != TYPE_PC_OBJECT)
            throw Mappings.invalidMapping("not-pc", this, 
                (pcObjectOneToOneFieldMappingClass == null) ? (pcObjectOneToOneFieldMappingClass = classForName("kodo.jdbc.meta.PCObjectOneToOneFieldMapping")) : pcObjectOneToOneFieldMappingClass);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map()
    {
        // Unlike fromMappingInfo, a non-reference field is quietly declined here so another
        // mapping can be tried instead of failing.
        if (getTypeCode() != TYPE_PC_OBJECT)
            return false;
        return super.map();
    }

    /**
     * Writes the string form of the related object's identity to the column.
     */
    protected void update(KodoStateManager sm, Row row)
        throws SQLException
    {
        // A null or unmanaged related object yields a null datastore value, which is written as
        // SQL NULL.
        Object pc = sm.fetchObject(getIndex());
        row.setString(getColumn(), (String) getDataStoreValue(pc));
    }

    ///////////////////////////////////////////
    // ---- Selecting and Data Fetching ----
    ///////////////////////////////////////////

    /* Can we do the two-part select optimization? */
    public boolean supportsTwoPartSelect()
    {
        return true;
    }

    /* When doing two-part select, we sometimes want to skip this mapping */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode)
    {
        // if in second part of two-part select, and already loaded from
        // first part, can skip this select
        if (sm != null && sm.getImplData(this) != null)
            return -1;
        else
            return super.select(sel, sm, store, fetch, eagerMode);
    }

    /**
     * First half of a two-part load: only the oid is kept as impl data, and the second load method
     * resolves it.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        // The column may be absent when this mapping was skipped in the select, leaving the field
        // untouched.
        if (!res.contains(getColumn()))
            return;

        String str = res.getString(getColumn());

        // convert from data-store representation to an ObjectId; can't set
        // sm field yet because don't know if object with that oid even exists
        Object oid = PCObjects.getObjectId(str, getType(), store);
        // A null column means no related object, so the field can be set at once; otherwise
        // resolution waits for the second pass.
        if (oid == null)
            sm.storeObject(getIndex(), null);
        else
            sm.setImplData(this, oid, false);
    }

    /**
     * Second half of a two-part load; does nothing unless the first half stored an oid.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException
    {
        Object oid = sm.getImplData(this);
        if (oid != null)
            sm.storeObject(getIndex(), store.load(oid, fetch));
    }



    /**
     * Resolves the reference immediately, because a projection has no state manager to defer to.
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        String val = res.getString(getColumn());
        Object oid = PCObjects.getObjectId(val, getType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    /**
     * Turns a missing class into an Error, so callers need not handle a checked exception for a
     * class that is always present.
     */
    static Class classForName(String className) {
       try {
          return Class.forName(className) ;
       } catch (java.lang.ClassNotFoundException e) {
          throw new NoClassDefFoundError( e.getMessage() ) ;
       }
    }

}
