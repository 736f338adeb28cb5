package kodo.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The ids of the objects that a commit added, updated and deleted, and the
 * names of their classes; sent to the other managers by a
 * {@link RemoteCommitProvider}.
 */
public class RemoteCommitEvent
    implements Serializable
{
    /**
     * None of these is ever null; copy turns a null argument into an empty list.
     */
    private final Collection _added;
    private final Collection _updated;
    private final Collection _deleted;
    private final Collection _classNames;

    public RemoteCommitEvent (Collection added, Collection updated,
        Collection deleted, Collection changedClassNames)
    {
        _added = copy (added);
        _updated = copy (updated);
        _deleted = copy (deleted);
        _classNames = copy (changedClassNames);
    }

    /**
     * Null becomes an empty list; anything else is copied and wrapped unmodifiable, so later
     * changes to the caller's collection never reach the event and receivers cannot change it.
     */
    private static Collection copy (Collection c)
    {
        return (c == null) ? Collections.EMPTY_LIST
            : Collections.unmodifiableCollection (new ArrayList (c));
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
     * The names of the classes of the changed objects.
     */
    public Collection getChangedClassNames ()
    {
        return _classNames;
    }

    public String toString ()
    {
        return "added=" + _added + " updated=" + _updated + " deleted="
            + _deleted + " classes=" + _classNames;
    }
}
