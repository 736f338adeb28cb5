package kodo.runtime;

import java.io.Serializable;
import java.util.Collection;

/**
 * PCData provides and stores per-instance data.
 * This data can be shared between identity-keyed caches.
 *
 */
public interface PCData
    extends Serializable
{
    public Object getObjectId ( );

    /**
     * Return the type of the instance this data describes.
     */
    public Class getType ( );

    /**
     * Field values are keyed by field index; check isLoaded to tell an unloaded field from a
     * stored null.
     */
    public Object getData (int field);

    public void setData (int field, Object value);

    public boolean isLoaded (int field);

    public void setLoaded (int field, boolean loaded);

    public Object getVersion ( );

    public void setVersion (Object version);

    public void load (KodoStateManager sm, FetchConfiguration fetch,
        Object ref);

    /**
     * Loads only the listed field indexes and returns a collection; the other overload loads by
     * the fetch configuration alone.
     */
    public Collection load (KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object ref);

    public void store (KodoStateManager sm);

    /**
     * Copies only the listed field indexes from the state manager, while the single-argument
     * overload takes no field list.
     */
    public void store (KodoStateManager sm, Collection fields);
}
