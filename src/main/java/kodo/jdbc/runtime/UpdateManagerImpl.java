/*
 * Flushes a set of state managers in two phases. First, each state is turned into rows, or custom
 * SQL, by walking its class chain, its fields and its version and class indicators, all collected
 * in one row manager. Then the rows run on one connection in a fixed order, ending with updates
 * and deletes that are checked. Objects whose class row matched nothing in a checked run are
 * returned as failed.
 */
package kodo.jdbc.runtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.Mapping;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowImpl;
import kodo.jdbc.sql.RowManagerImpl;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;

/**
 * Default update manager: builds the rows of each state through its
 * mappings, then runs them in an order that keeps foreign keys valid,
 * batching alike statements.
 */
public class UpdateManagerImpl
    implements UpdateManager
{
    private static final int INSERT = 0;
    private static final int UPDATE = 1;
    private static final int DELETE = 2;

    public Collection flush (Collection states, JDBCStoreManager store)
        throws SQLException
    {
        RowManagerImpl rm = new RowManagerImpl ();
        KodoStateManager sm;
        for (Iterator itr = states.iterator (); itr.hasNext ();)
        {
            sm = (KodoStateManager) itr.next ();
            JDOState state = sm.getJDOState ();
            // States that are new and then deleted, or whose delete is already flushed, get no
            // rows at all.
            if (state == JDOState.PNEWDELETED
                || state == JDOState.PDELETEDFLUSHED
                || state == JDOState.PNEWFLUSHEDDELETEDFLUSHED)
                continue;
            // Deleted takes precedence over new, and a new state that was already flushed is
            // updated rather than inserted again.
            if (sm.isDeleted ())
                write (sm, DELETE, rm, store);
            else if (sm.isNew () && !sm.isFlushed ())
                write (sm, INSERT, rm, store);
            else
                write (sm, UPDATE, rm, store);
        }

        // split the primary rows; deletes of live objects replace joined rows
        List pre = new ArrayList ();
        List inserts = new ArrayList ();
        List updates = new ArrayList ();
        List deletes = new ArrayList ();
        add (rm.getInserts (), inserts);
        add (rm.getUpdates (), updates);
        Row row;
        for (Iterator itr = rm.getDeletes ().iterator (); itr.hasNext ();)
        {
            row = (Row) itr.next ();
            // Only deletes of deleted objects are checked and reverse-sorted; the other deletes
            // run unchecked ahead of the inserts.
            if (row.getPrimaryKey ().isDeleted ())
                deletes.add (row);
            else
                pre.add (row);
        }
        // One table order serves both inserts and deletes, so tables touched only by deletes still
        // get a place.
        List order = sortTables (inserts, deletes);

        Collection failed = new ArrayList ();
        Connection conn = store.getJDBCConnection ();
        try
        {
            DBDictionary dict = store.getConfiguration ().
                getDBDictionaryInstance ();
            // The run order is fixed: every unsorted removal comes before the inserts. Only the
            // updates and the final deletes pass check=true, so only they can report failed
            // objects.
            run (rm.getAllRowUpdates (), false, conn, dict, failed);
            run (rm.getAllRowDeletes (), false, conn, dict, failed);
            run (rm.getSecondaryDeletes (), false, conn, dict, failed);
            run (pre, false, conn, dict, failed);
            run (sort (inserts, order, false), false, conn, dict, failed);
            run (updates, true, conn, dict, failed);
            run (rm.getSecondaryUpdates (), false, conn, dict, failed);
            // The reversed order removes referencing rows before the rows they point to. If table
            // A has a foreign key to table B, inserts run B then A, and deletes run A then B.
            run (sort (deletes, order, true), true, conn, dict, failed);
        }
        finally
        {
            // The connection is closed even when a statement throws; the failures gathered so far
            // are then lost with the exception.
            conn.close ();
        }
        return failed;
    }

    /**
     * Build the rows of one state through its class, field and indicator
     * mappings.
     */
    private void write (KodoStateManager sm, int action, RowManagerImpl rm,
        JDBCStoreManager store)
        throws SQLException
    {
        ClassMapping mapping = (ClassMapping) sm.getMetaData ();
        List chain = new ArrayList ();
        // Each superclass is put at the front, so the chain runs from the root persistent
        // superclass down to this mapping.
        for (ClassMapping m = mapping; m != null;
            m = m.getPCSuperclassMapping ())
            chain.add (0, m);

        // class rows first, so that the fields fill rows that hold the key
        if (action != UPDATE)
            for (Iterator itr = chain.iterator (); itr.hasNext ();)
                write ((Mapping) itr.next (), sm, action, rm, store);

        FieldMapping[] fields = mapping.getFieldMappings ();
        // On update, only fields whose dirty bit is set and whose flushed bit is not are written;
        // inserts and deletes write every field.
        for (int i = 0; i < fields.length; i++)
            if (action != UPDATE || (sm.getDirty ().get (i)
                && !sm.getFlushed ().get (i)))
                write (fields[i], sm, action, rm, store);
        if (mapping.getVersionIndicator () != null)
            write (mapping.getVersionIndicator (), sm, action, rm, store);
        if (mapping.getClassIndicator () != null)
            write (mapping.getClassIndicator (), sm, action, rm, store);

        // updates add the key to the rows the fields made
        if (action == UPDATE)
            for (Iterator itr = chain.iterator (); itr.hasNext ();)
                write ((Mapping) itr.next (), sm, action, rm, store);
    }

    /**
     * Write through one mapping: its row form, its custom form, or both
     * when it answers null.
     */
    private void write (Mapping mapping, KodoStateManager sm, int action,
        RowManagerImpl rm, JDBCStoreManager store)
        throws SQLException
    {
        // custom has three values: TRUE uses only the mapping's own SQL through the store, FALSE
        // only rows in the row manager, and null both.
        Boolean custom;
        if (action == INSERT)
            custom = mapping.isCustomInsert (sm);
        else if (action == UPDATE)
            custom = mapping.isCustomUpdate (sm);
        else
            custom = mapping.isCustomDelete (sm);

        if (custom != Boolean.TRUE)
        {
            if (action == INSERT)
                mapping.insert (sm, rm);
            else if (action == UPDATE)
                mapping.update (sm, rm);
            else
                mapping.delete (sm, rm);
        }
        if (custom != Boolean.FALSE)
        {
            if (action == INSERT)
                mapping.insert (sm, store);
            else if (action == UPDATE)
                mapping.update (sm, store);
            else
                mapping.delete (sm, store);
        }
    }

    private static void add (Collection rows, List to)
    {
        for (Iterator itr = rows.iterator (); itr.hasNext ();)
        {
            RowImpl row = (RowImpl) itr.next ();
            if (row.isDirty ())
                to.add (row);
        }
    }

    /**
     * Order the tables of the given rows so that each table comes after
     * the tables its foreign keys point to.
     */
    private static List sortTables (List inserts, List deletes)
    {
        // A set is used, so each table is visited once however many rows it has.
        Set tables = new HashSet ();
        for (Iterator itr = inserts.iterator (); itr.hasNext ();)
            tables.add (((Row) itr.next ()).getTable ());
        for (Iterator itr = deletes.iterator (); itr.hasNext ();)
            tables.add (((Row) itr.next ()).getTable ());

        List order = new ArrayList ();
        Set visiting = new HashSet ();
        // This is depth-first: a table is appended only after the tables its foreign keys reach
        // within the set, so referenced tables come first.
        for (Iterator itr = tables.iterator (); itr.hasNext ();)
            visit ((Table) itr.next (), tables, visiting, order);
        return order;
    }

    private static void visit (Table table, Set tables, Set visiting,
        List order)
    {
        // a cycle is broken where it is met
        if (order.contains (table) || !visiting.add (table))
            return;
        ForeignKey[] fks = table.getForeignKeys ();
        for (int i = 0; i < fks.length; i++)
        {
            Table to = fks[i].getPrimaryKeyTable ();
            // Keys that point to the table itself, or to a table with no rows here, are ignored.
            if (to != null && to != table && tables.contains (to))
                visit (to, tables, visiting, order);
        }
        // A table reached again during its own recursion returns early. So in a cycle, the table
        // visited first ends up after the others.
        order.add (table);
    }

    /**
     * Stable sort of the rows by the table order, reversed if asked.
     */
    private static List sort (List rows, List order, boolean reverse)
    {
        // Rows are grouped by table, keeping their incoming order within each table.
        Map byTable = new HashMap ();
        Row row;
        for (Iterator itr = rows.iterator (); itr.hasNext ();)
        {
            row = (Row) itr.next ();
            List list = (List) byTable.get (row.getTable ());
            if (list == null)
            {
                list = new ArrayList ();
                byTable.put (row.getTable (), list);
            }
            list.add (row);
        }

        List sorted = new ArrayList (rows.size ());
        // sortTables collected the table of every row, so no row is dropped here. With reverse
        // set, the order is walked from its end.
        for (int i = 0; i < order.size (); i++)
        {
            List list = (List) byTable.get (order.get (reverse
                ? order.size () - 1 - i : i));
            if (list != null)
                sorted.addAll (list);
        }
        return sorted;
    }

    /**
     * Run the given rows, batching runs of the same SQL. When
     * <code>check</code> is set, a row that counts no rows fails.
     */
    private void run (Collection rows, boolean check, Connection conn,
        DBDictionary dict, Collection failed)
        throws SQLException
    {
        // A limit of 0 executes each row at once, a positive limit caps each batch, and a negative
        // one leaves batches uncapped.
        int limit = dict.getBatchLimit ();
        String sql = null;
        PreparedStatement stmnt = null;
        List batch = new ArrayList ();
        try
        {
            RowImpl row;
            String rowSQL;
            for (Iterator itr = rows.iterator (); itr.hasNext ();)
            {
                row = (RowImpl) itr.next ();
                if (!row.isDirty ())
                    continue;
                rowSQL = row.getSQL (dict);
                // A new statement is prepared when the SQL changes or the batch is full, and the
                // old statement's pending batch runs first. For the first row the statement is
                // null and the batch empty, so executeBatch returns at once.
                if (!rowSQL.equals (sql) || (limit > 0
                    && batch.size () >= limit))
                {
                    executeBatch (stmnt, batch, check, failed);
                    if (stmnt != null)
                        stmnt.close ();
                    stmnt = null;
                    sql = rowSQL;
                    stmnt = conn.prepareStatement (sql);
                }
                row.flush (stmnt, dict);

                // Inserts into tables with auto-increment columns run one at a time, so the
                // generated values can be read back on the same connection.
                Column[] autos = (row.getAction () == Row.ACTION_INSERT)
                    ? row.getTable ().getAutoIncrementColumns () : null;
                if (limit == 0 || (autos != null && autos.length > 0))
                {
                    int count = stmnt.executeUpdate ();
                    // Under check, a zero count on a class row marks the row's object as failed.
                    if (check && count == 0 && isClassRow (row))
                        fail (row, failed);
                    for (int i = 0; autos != null && i < autos.length; i++)
                        ((ClassMapping) row.getPrimaryKey ().getMetaData ()).
                            setAutoIncrementValue (row.getPrimaryKey (),
                            autos[i], conn);
                }
                else
                {
                    stmnt.addBatch ();
                    batch.add (row);
                }
            }
            // Runs whatever batch is left after the last row.
            executeBatch (stmnt, batch, check, failed);
        }
        finally
        {
            if (stmnt != null)
                stmnt.close ();
        }
    }

    private static void executeBatch (PreparedStatement stmnt, List batch,
        boolean check, Collection failed)
        throws SQLException
    {
        if (batch.isEmpty ())
            return;
        // The counts line up with the batch list by index, so counts[i] belongs to batch.get(i).
        int[] counts = stmnt.executeBatch ();
        for (int i = 0; check && i < counts.length; i++)
            if (counts[i] == 0 && isClassRow ((Row) batch.get (i)))
                fail ((Row) batch.get (i), failed);
        batch.clear ();
    }

    /**
     * Whether the row is in a table of its object's class mappings, where
     * it must exist (joined field rows may not).
     */
    private static boolean isClassRow (Row row)
    {
        if (row.getPrimaryKey () == null)
            return false;
        // Walks from the object's mapping up through its superclasses, comparing tables by
        // identity.
        for (ClassMapping m = (ClassMapping) row.getPrimaryKey ().
            getMetaData (); m != null; m = m.getPCSuperclassMapping ())
            if (m.getTable () == row.getTable ())
                return true;
        return false;
    }

    private static void fail (Row row, Collection failed)
    {
        // The row's own failed object is used first; otherwise the object of its primary key is
        // reported. Each object is added at most once.
        Object obj = row.getFailedObject ();
        if (obj == null && row.getPrimaryKey () != null)
            obj = row.getPrimaryKey ().getPersistenceCapable ();
        if (obj != null && !failed.contains (obj))
            failed.add (obj);
    }
}
