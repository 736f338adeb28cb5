/*
 * Keeps, as an instance's version, a map from field index to the value each loaded versionable,
 * non-primary-key field had, and uses it as an optimistic check. postLoad builds or extends this
 * image after loads. insert and update store a fresh image as the next version. update and delete
 * first add where conditions on the previous image's values and mark the class-table update rows
 * with the failed object. synchVersion re-reads the owner table's columns, stores their values as
 * the version and reports whether they matched. Versions compare only for equality.
 */
package kodo.jdbc.meta;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Version indicator whose version is the image of the loaded values of
 * the versionable fields: a map of field index to value. Updates and
 * deletes match the row on those values, so a concurrent change fails.
 */
public class StateImageVersionIndicator
    extends VersionIndicator
{
    public static final String TYPE = "state-image";

    public String getMappingType ()
    {
        return TYPE;
    }

    public boolean map ()
    {
        return true;
    }

    public void toMappingInfo (MappingInfo info)
    {
    }

    public void fromMappingInfo (MappingInfo info, boolean adapt)
    {
    }

    /**
     * Take the image of newly loaded fields; dirty fields keep the value
     * they were loaded with.
     */
    public void postLoad (KodoStateManager sm, JDBCStoreManager store)
    {
        Map old = (Map) sm.getVersion ();
        // The previous image is copied into a new map, so the map held as the current version is
        // not changed in place.
        Map image = (old == null) ? new HashMap () : new HashMap (old);
        FieldMapping[] fields = getFields (sm);
        for (int i = 0; i < fields.length; i++)
        {
            Integer key = new Integer (i);
            // A dirty field already in the image keeps its loaded value, so the where clause still
            // matches what the row holds rather than the in-memory change; a dirty field not yet
            // imaged is taken as it is now.
            if (isVersionable (fields[i]) && sm.getLoaded ().get (i)
                && !(sm.getDirty ().get (i) && image.containsKey (key)))
                image.put (key, sm.fetch (i));
        }
        sm.setVersion (image);
    }

    public boolean synchVersion (KodoStateManager sm, JDBCStoreManager store)
        throws SQLException
    {
        Map image = (Map) sm.getVersion ();
        // An instance with no image has nothing to compare and reports false.
        if (image == null)
            return false;

        // read the fields of the owner table back and compare
        FieldMapping[] fields = getFields (sm);
        Table table = getOwnerMapping ().getTable ();
        Select sel = store.newSelect ();
        for (Iterator itr = image.keySet ().iterator (); itr.hasNext ();)
        {
            int i = ((Integer) itr.next ()).intValue ();
            // Only fields stored in the owner mapping's table are selected; fields in other tables
            // are left out of both the select and the comparison.
            if (fields[i].getTable () == table)
                sel.select (fields[i].getColumns ());
        }
        sel.wherePrimaryKey (sm.getObjectId (true, true), getOwnerMapping ());

        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
            getPersistenceManager ().getFetchConfiguration ();
        // Starting from a copy of the image keeps the imaged values of fields in other tables in
        // the new version.
        Map db = new HashMap (image);
        boolean same = true;
        Result res = store.getResult (sel);
        try
        {
            // No row for the primary key: answer false and leave the version as it was; the
            // finally block still closes the result.
            if (!res.next ())
                return false;
            for (Iterator itr = image.entrySet ().iterator (); itr.hasNext ();)
            {
                Map.Entry entry = (Map.Entry) itr.next ();
                int i = ((Integer) entry.getKey ()).intValue ();
                if (fields[i].getTable () != table)
                    continue;
                Object val = fields[i].loadProjection (store, fetch, res);
                db.put (entry.getKey (), val);
                // same stays true only while every compared value equals its imaged one; e.g.
                // image {0="a", 1=5} and row values "a", 6 give false, and {0="a", 1=6} becomes
                // the version.
                same = same && equal (val, entry.getValue ());
            }
        }
        finally
        {
            res.close ();
        }
        sm.setVersion (db);
        return same;
    }

    public void insert (KodoStateManager sm, RowManager rm)
    {
        sm.setNextVersion (image (sm));
    }

    public void update (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        where (sm, rm);
        // where read the current version, the image from before this update; only afterwards is
        // the new image set as the next version.
        sm.setNextVersion (image (sm));
    }

    public void delete (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        where (sm, rm);
    }

    /**
     * Match the rows of the instance on its previous image.
     */
    private void where (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        Map image = (Map) sm.getVersion ();
        // Without an image no conditions are added.
        if (image == null)
            return;
        FieldMapping[] fields = getFields (sm);
        for (Iterator itr = image.entrySet ().iterator (); itr.hasNext ();)
        {
            Map.Entry entry = (Map.Entry) itr.next ();
            // The cast relies on every key naming a versionable field, as the keys put in by
            // postLoad and image do.
            int i = ((Integer) entry.getKey ()).intValue ();
            ((VersionableFieldMapping) fields[i]).where (sm, rm,
                entry.getValue ());
        }

        // the update rows of the class tables hold the key and the check
        for (ClassMapping m = (ClassMapping) sm.getMetaData (); m != null;
            m = m.getPCSuperclassMapping ())
        {
            // Walks the class mapping and each superclass mapping; only rows getRow returns get
            // the primary key condition and the failed object.
            Row row = rm.getRow (m.getTable (), Row.ACTION_UPDATE, sm, false);
            if (row != null)
            {
                row.wherePrimaryKey (sm);
                row.setFailedObject (sm.getPersistenceCapable ());
            }
        }
    }

    public Serializable detachVersion (Object version)
    {
        // The image passes through unchanged; HashMap is serializable, so detaching works when the
        // imaged values are too.
        return (Serializable) version;
    }

    public Object attachVersion (Serializable version)
    {
        return version;
    }

    /**
     * Answer 3 when the images are equal, else 4: images have no order.
     */
    public int compareVersion (Object v1, Object v2)
    {
        // Map.equals compares keys and values, so images taken at different times match when every
        // field still holds an equal value.
        return equal (v1, v2) ? 3 : 4;
    }

    /**
     * The image of the loaded versionable fields of the given instance.
     */
    private Map image (KodoStateManager sm)
    {
        Map image = new HashMap ();
        FieldMapping[] fields = getFields (sm);
        // Unlike postLoad this starts from an empty map, so dirty fields contribute their current
        // values.
        for (int i = 0; i < fields.length; i++)
            if (isVersionable (fields[i]) && sm.getLoaded ().get (i))
                image.put (new Integer (i), sm.fetch (i));
        return image;
    }

    private static FieldMapping[] getFields (KodoStateManager sm)
    {
        return ((ClassMapping) sm.getMetaData ()).getFieldMappings ();
    }

    private static boolean isVersionable (FieldMapping field)
    {
        // Primary key fields are left out because the rows are already matched on the primary key.
        return field instanceof VersionableFieldMapping
            && !field.isPrimaryKey ();
    }

    private static boolean equal (Object o1, Object o2)
    {
        // Null matches only null; otherwise the first value's equals decides.
        return (o1 == null) ? o2 == null : o1.equals (o2);
    }
}
