/*
 * Makes RowImpl rows and queues snapshots of secondary and all-rows rows as they are flushed.
 * Primary rows carry their state manager. Secondary and all-rows rows are made new on each
 * request, and each flush copies the row into a delete list or an update list by its action. The
 * getters return the live lists, so they show every flush so far.
 */
package kodo.jdbc.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * Row manager that makes {@link RowImpl}s and keeps a copy of each
 * secondary and all-rows row at each flush, for the update manager to run.
 */
public class RowManagerImpl
    extends AbstractRowManager
{
    private final List _secondaryUpdates = new ArrayList ();
    private final List _secondaryDeletes = new ArrayList ();
    private final List _allUpdates = new ArrayList ();
    private final List _allDeletes = new ArrayList ();

    public RowManagerImpl ()
    {
    }

    /**
     * Only primary rows get the state manager; secondary and all-rows rows keep a null one.
     */
    protected Row newRow (Table table, int action, KodoStateManager sm)
    {
        RowImpl row = new RowImpl (table, action);
        row._sm = sm;
        return row;
    }

    public Collection getSecondaryUpdates ()
    {
        // The live list itself, not a copy.
        return _secondaryUpdates;
    }

    public Collection getSecondaryDeletes ()
    {
        return _secondaryDeletes;
    }

    public Collection getAllRowUpdates ()
    {
        return _allUpdates;
    }

    public Collection getAllRowDeletes ()
    {
        return _allDeletes;
    }

    public Row getSecondaryRow (Table table, int action)
    {
        return new RowImpl (table, action);
    }

    public void flushSecondaryRow (Row row)
    {
        // Queuing a copy lets the caller keep changing the row after the flush without changing
        // what was queued.
        RowImpl copy = impl (row).copy ();
        // Only deletes are kept apart; inserts and updates both go into the update list.
        if (row.getAction () == Row.ACTION_DELETE)
            _secondaryDeletes.add (copy);
        else
            _secondaryUpdates.add (copy);
    }

    private static RowImpl impl (Row row)
    {
        // Unwraps delegates to reach the RowImpl; any other Row type throws ClassCastException.
        if (row instanceof DelegatingRow)
            row = ((DelegatingRow) row).getInnermostDelegate ();
        return (RowImpl) row;
    }

    public Row getAllRows (Table table, int action)
    {
        return new RowImpl (table, action);
    }

    public void flushAllRows (Row row)
    {
        RowImpl copy = impl (row).copy ();
        if (row.getAction () == Row.ACTION_DELETE)
            _allDeletes.add (copy);
        else
            _allUpdates.add (copy);
    }
}
