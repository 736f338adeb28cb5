package kodo.event;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

/**
 * A transaction life cycle event of a persistence manager. The object id
 * and class collections are filled for the commit events only.
 */
public class TransactionEvent
    extends EventObject
{
    public static final int AFTER_BEGIN = 0;
    public static final int BEFORE_FLUSH = 1;
    public static final int AFTER_FLUSH = 2;
    public static final int BEFORE_COMMIT = 3;
    public static final int AFTER_COMMIT = 4;
    public static final int AFTER_ROLLBACK = 5;
    public static final int AFTER_STATE_TRANSITIONS = 6;

    /**
     * Meant to be one of the type constants; the constructor does not check it.
     */
    private final int _type;
    /**
     * Never null; orEmpty replaces null with an empty list.
     */
    private final Collection _added;
    private final Collection _updated;
    private final Collection _deleted;
    private final Collection _classes;

    /**
     * @param pm the persistence manager, the event's source
     * @param type one of the type constants
     * @param addedOids ids of new objects, or null
     * @param updatedOids ids of changed objects, or null
     * @param deletedOids ids of deleted objects, or null
     * @param changedClasses classes of all of these, or null
     */
    public TransactionEvent (Object pm, int type, Collection addedOids,
        Collection updatedOids, Collection deletedOids,
        Collection changedClasses)
    {
        super (pm);
        _type = type;
        _added = orEmpty (addedOids);
        _updated = orEmpty (updatedOids);
        _deleted = orEmpty (deletedOids);
        _classes = orEmpty (changedClasses);
    }

    /**
     * Null becomes the shared empty list; any other collection is kept as given, not copied, so
     * later changes by the caller show through the event.
     */
    private static Collection orEmpty (Collection c)
    {
        return (c == null) ? Collections.EMPTY_LIST : c;
    }

    public int getType ()
    {
        return _type;
    }

    public Collection getAddedObjectIds ()
    {
        return _added;
    }

    public Collection getUpdatedObjectIds ()
    {
        return _updated;
    }

    public Collection getDeletedObjectIds ()
    {
        return _deleted;
    }

    /**
     * The classes of the added, updated and deleted objects.
     */
    public Collection getChangedClasses ()
    {
        return _classes;
    }
}
