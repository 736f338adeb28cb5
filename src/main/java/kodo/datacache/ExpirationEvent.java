package kodo.datacache;

import java.util.EventObject;

/**
 * An event fired by a data cache when the object with the given oid
 * expires.
 *
 */
public class ExpirationEvent
    extends EventObject
{
    private final Object _oid;

    /**
     * EventObject rejects a null source; the oid may be null.
     */
    public ExpirationEvent(DataCache source, Object oid)
    {
        super(source);
        _oid = oid;
    }

    /**
     * Return the oid attached to this event.
     */
    public Object getObjectId()
    {
        return _oid;
    }
}
