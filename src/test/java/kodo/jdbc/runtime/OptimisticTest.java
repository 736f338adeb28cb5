/*
 * Checks that a stale optimistic commit fails, for each test database and several model classes,
 * and that commits after a reload or rollback succeed. Each test gets a fresh factory under the
 * model class loader. create commits a new object and returns its id, change commits one setter
 * call from a separate manager, and begin opens an optimistic transaction. assertStaleFails
 * changes or deletes an object in one manager, commits a competing change from another, then
 * expects the first commit to fail. A final test reads a large-result-set collection field.
 */
package kodo.jdbc.runtime;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.ColumnFieldMapping;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.AbstractLRSProxyCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * Optimistic checks of the number, date and state-image versions, and
 * a large result set field, on each test database.
 */
@RunWith(Parameterized.class)
public class OptimisticTest
{
    private final TestDB _db;
    private JDBCConfigurationImpl _conf;
    private ClassLoader _loader;
    private ClassLoader _old;
    private PersistenceManagerFactory _pmf;
    /**
     * Numbers each competing change, giving "b1", "b2" and so on, so every change writes a value
     * differing from the one before.
     */
    private int _changes = 0;

    public OptimisticTest (String name, TestDB db)
    {
        _db = db;
    }

    @Parameterized.Parameters(name = "{0}")
    public static Collection params ()
    {
        return TestDB.params ();
    }

    @Before
    public void setUp ()
        throws Exception
    {
        _conf = _db.newConfiguration ();
        _old = Thread.currentThread ().getContextClassLoader ();
        _loader = TestDB.model (_conf);
        // The model loader becomes the context loader before the factory is built; tearDown
        // restores it.
        Thread.currentThread ().setContextClassLoader (_loader);
        _pmf = TestDB.pmf (_conf);
    }

    @After
    public void tearDown ()
    {
        if (_pmf != null)
            _pmf.close ();
        Thread.currentThread ().setContextClassLoader (_old);
    }

    @Test
    public void testNumberVersion ()
        throws Exception
    {
        Object oid = create ("Emp", new Object[] { "a", new Double (1) });
        // A change and then a delete on the same object; each call commits its own competing
        // change first.
        assertStaleFails (oid, "name", false, false);
        // the message of a deleted instance does not read its fields
        assertStaleFails (oid, "name", false, true);
    }

    @Test
    public void testDateVersion ()
        throws Exception
    {
        // wait is set, so the competing change comes after a pause.
        assertStaleFails (create ("Project", new Object[] { new Integer (7),
            "a" }), "title", true, false);
    }

    @Test
    public void testStateImageVersion ()
        throws Exception
    {
        Object oid = create ("Item", new Object[] { "a" });
        assertStaleFails (oid, "label", false, false);
        assertStaleFails (oid, "label", false, true);

        // a fresh copy still updates and deletes
        PersistenceManager pm = begin ();
        // The object is read in this new manager after the failed commits, so it carries the
        // stored state.
        Object item = pm.getObjectById (oid, true);
        TestDB.call (item, "setLabel", "c");
        pm.currentTransaction ().commit ();
        pm.currentTransaction ().begin ();
        pm.deletePersistent (item);
        pm.currentTransaction ().commit ();
        pm.close ();
    }

    /**
     * A state-image update of an item whose qty is a genuine zero and whose
     * stock was read as SQL NULL: each keeps its own check, so it commits.
     */
    @Test
    public void testStateImageNullPrimitive ()
        throws Exception
    {
        Object oid = create ("Item", new Object[] { "a" });
        ClassMapping item = _conf.getMappingRepository ().getMapping
            (Class.forName ("kodo.jdbcmodel.Item", true, _loader), _loader,
            true);
        Connection conn = _conf.getDataSource2 (null).getConnection ();
        // This direct JDBC update, with no WHERE clause, sets stock to NULL on every Item row
        // without the manager knowing. The label change that follows must then commit.
        conn.createStatement ().executeUpdate ("UPDATE " + _conf.
            getDBDictionaryInstance ().getFullName (item.getTable ())
            + " SET " + ((ColumnFieldMapping) item.getFieldMapping ("stock")).
            getColumn ().getName () + " = NULL");
        conn.close ();
        change (oid, "setLabel", "b");
    }

    /**
     * A reload takes the stored version: after a datastore transaction
     * begins, and after refresh or evict in an optimistic one.
     */
    @Test
    public void testReloadTakesVersion ()
        throws Exception
    {
        Object oid = create ("Emp", new Object[] { "a", new Double (1) });
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().setOptimistic (false);
        pm.currentTransaction ().begin ();
        // The name is read in a datastore transaction that then commits; another manager changes
        // it to b. The next begin must reload, so b is read and c commits.
        Object emp = pm.getObjectById (oid, true);
        TestDB.get (emp, "name");
        pm.currentTransaction ().commit ();
        change (oid, "setName", "b");
        pm.currentTransaction ().begin ();
        assertEquals ("b", TestDB.get (emp, "name"));
        TestDB.call (emp, "setName", "c");
        pm.currentTransaction ().commit ();

        pm.currentTransaction ().setOptimistic (true);
        // Pass 0 refreshes and pass 1 evicts after another manager commits d0 or d1; each reload
        // takes the new version, so e0 and e1 commit.
        for (int i = 0; i < 2; i++)
        {
            pm.currentTransaction ().begin ();
            TestDB.get (emp, "name");
            change (oid, "setName", "d" + i);
            if (i == 0)
                pm.refresh (emp);
            else
                pm.evict (emp);
            TestDB.call (emp, "setName", "e" + i);
            pm.currentTransaction ().commit ();
        }
        pm.close ();
    }

    /**
     * A rollback after a flush keeps the stored version, so a later
     * change commits.
     */
    @Test
    public void testRollbackAfterFlush ()
        throws Exception
    {
        Object oid = create ("Emp", new Object[] { "a", new Double (1) });
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().setOptimistic (true);
        // The flush writes b and the rollback undoes it; with restoreValues on, the later change
        // to c must still commit.
        pm.currentTransaction ().setRestoreValues (true);
        pm.currentTransaction ().begin ();
        Object emp = pm.getObjectById (oid, true);
        TestDB.call (emp, "setName", "b");
        ((KodoPersistenceManager) pm).flush ();
        pm.currentTransaction ().rollback ();
        pm.currentTransaction ().begin ();
        TestDB.call (emp, "setName", "c");
        pm.currentTransaction ().commit ();
        pm.close ();
    }

    @Test
    public void testLargeResultSet ()
        throws Exception
    {
        PersistenceManager pm = begin ();
        Object dept = TestDB.create (_loader, "Dept", new Object[] { "d" });
        Collection items = (Collection) TestDB.get (dept, "items");
        // Three items are added before persisting, so the reloaded field has three rows to page
        // through.
        for (int i = 0; i < 3; i++)
            items.add (TestDB.create (_loader, "Item", new Object[]
                { "i" + i }));
        pm.makePersistent (dept);
        pm.currentTransaction ().commit ();
        Object oid = pm.getObjectId (dept);
        pm.close ();

        pm = begin ();
        items = (Collection) TestDB.get (pm.getObjectById (oid, true),
            "items");
        // The reloaded field is the large-result-set proxy, whose size and iterator give 3.
        assertTrue (items instanceof AbstractLRSProxyCollection);
        assertEquals (3, items.size ());
        int n = 0;
        for (Iterator itr = items.iterator (); itr.hasNext (); n++)
            assertTrue (((String) TestDB.get (itr.next (), "label")).
                startsWith ("i"));
        assertEquals (3, n);
        pm.currentTransaction ().commit ();
        pm.close ();
    }

    /**
     * Change or delete the object in one transaction, commit a change to
     * it from another, then commit the first: it must fail.
     */
    private void assertStaleFails (Object oid, String prop, boolean wait,
        boolean delete)
        throws Exception
    {
        // The setter is derived from the property, so "name" gives "setName".
        String setter = "set" + Character.toUpperCase (prop.charAt (0))
            + prop.substring (1);
        PersistenceManager stale = begin ();
        Object obj = stale.getObjectById (oid, true);
        if (delete)
            stale.deletePersistent (obj);
        else
            TestDB.call (obj, setter, "x");

        // date versions need a later time, at the precision of the database
        if (wait)
            Thread.sleep (1100);
        // The counter is incremented before it is appended, so the first value is "b1".
        change (oid, setter, "b" + ++_changes);
        try
        {
            stale.currentTransaction ().commit ();
            fail ("stale commit succeeded");
        }
        catch (JDOOptimisticVerificationException ove)
        {
        }
        finally
        {
            // A failed commit may leave the transaction active, so it is rolled back before close.
            if (stale.currentTransaction ().isActive ())
                stale.currentTransaction ().rollback ();
            stale.close ();
        }
    }

    /**
     * Commit a change to the object from another transaction.
     */
    private void change (Object oid, String setter, String val)
        throws Exception
    {
        PersistenceManager pm = begin ();
        TestDB.call (pm.getObjectById (oid, true), setter, val);
        pm.currentTransaction ().commit ();
        pm.close ();
    }

    private Object create (String cls, Object[] args)
        throws Exception
    {
        PersistenceManager pm = begin ();
        Object obj = TestDB.create (_loader, cls, args);
        pm.makePersistent (obj);
        pm.currentTransaction ().commit ();
        // The id is read after commit and before close.
        Object oid = JDOHelper.getObjectId (obj);
        pm.close ();
        return oid;
    }

    private PersistenceManager begin ()
    {
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().setOptimistic (true);
        pm.currentTransaction ().begin ();
        return pm;
    }
}
