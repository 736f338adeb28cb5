/*
 * Runs one set of persistence scenarios against each database that TestDB.params supplies, with
 * one test instance per database. The first setUp for a database name builds a configuration, a
 * model class loader and a persistence manager factory, and caches them in _envs so later tests on
 * that database reuse them. Each test runs with that loader as the thread's context class loader
 * and builds model objects by simple class name through create and type. Most tests start from
 * persist, which commits a department graph and returns the department and manager ids; count then
 * checks extents against that department.
 */
package kodo.jdbc.runtime;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.jdbc.TestDB;
import kodo.runtime.KodoPersistenceManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static kodo.jdbc.TestDB.call;
import static kodo.jdbc.TestDB.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The JDBC model through JDOHelper on each database.
 */
@RunWith (Parameterized.class)
public class JDBCRuntimeTest
{
    // Shared by every test instance and keyed by database name. Each value is a two-element array:
    // index 0 is the factory and index 1 is the model class loader. Access is guarded by
    // synchronizing on the map itself.
    private static final Map _envs = new HashMap ();
    // Source of project ids for persist. It is incremented under the class lock so that each
    // persisted graph gets a distinct project id, even though all tests on a database share one
    // factory.
    private static int _ids = 0;

    private final TestDB _db;
    private PersistenceManagerFactory _pmf;
    private ClassLoader _loader;
    // The context class loader that was in place before setUp; tearDown puts it back.
    private ClassLoader _old;

    // The "{0}" pattern labels each run with its first parameter, the database name.
    @Parameterized.Parameters (name = "{0}")
    public static Collection params ()
    {
        return TestDB.params ();
    }

    // The name parameter only labels the run; the cache key comes from the database's own getName.
    public JDBCRuntimeTest (String name, TestDB db)
    {
        _db = db;
    }

    @Before
    public void setUp ()
        throws Exception
    {
        // Saved before the loader is swapped so that tearDown can restore it.
        _old = Thread.currentThread ().getContextClassLoader ();
        synchronized (_envs)
        {
            Object[] env = (Object[]) _envs.get (_db.getName ());
            // Only the first test on a database builds the environment; later tests on the same
            // database take the cached factory and loader.
            if (env == null)
            {
                kodo.jdbc.conf.JDBCConfigurationImpl conf =
                    _db.newConfiguration ();
                ClassLoader loader = TestDB.model (conf);
                env = new Object[]{ TestDB.pmf (conf), loader };
                _envs.put (_db.getName (), env);
            }
            _pmf = (PersistenceManagerFactory) env[0];
            _loader = (ClassLoader) env[1];
        }
        // Installed so that class lookups through the context class loader during the test resolve
        // the model classes that _loader holds.
        Thread.currentThread ().setContextClassLoader (_loader);
    }

    @After
    public void tearDown ()
    {
        Thread.currentThread ().setContextClassLoader (_old);
    }

    @AfterClass
    public static void closeAll ()
    {
        // Runs once after all tests in the class and closes each cached factory. Clearing the map
        // makes a later run rebuild everything.
        for (Iterator itr = _envs.values ().iterator (); itr.hasNext ();)
            ((PersistenceManagerFactory) ((Object[]) itr.next ())[0]).close ();
        _envs.clear ();
    }

    @Test
    public void testGraph ()
        throws Exception
    {
        StringBuffer notes = new StringBuffer ();
        for (int i = 0; i < 500; i++)
            notes.append ("line ").append (i).append ('\n');
        // The list is compared with equals after reload, so only its contents matter, not the
        // instance.
        List logo = new ArrayList (Arrays.asList (new String[]{ "a", "b" }));
        Object[] ids = persist ("R&D", notes.toString (), logo);

        PersistenceManager pm = _pmf.getPersistenceManager ();
        try
        {
            Object dept = pm.getObjectById (ids[0], true);
            assertEquals ("R&D", get (dept, "name"));
            assertEquals ("Springfield", get (get (dept, "address"), "city"));
            assertEquals (notes.toString (), get (dept, "notes"));
            assertEquals (logo, get (dept, "logo"));
            // The desk phone value "100" is the one persist stores in the department's phones map.
            assertEquals ("100", ((Map) get (dept, "phones")).get ("desk"));
            assertEquals (2, ((Collection) get (dept, "items")).size ());

            // closing a connection twice keeps the open large result usable
            Iterator items = ((Collection) get (dept, "items")).iterator ();
            // The connection comes from the store manager; after it is closed twice, the iterator
            // taken above must still yield both items i1 and i2.
            Connection conn = (Connection) ((KodoPersistenceManager) pm).
                getStoreManager (true).getConnection ();
            conn.close ();
            conn.close ();
            items.next ();
            items.next ();

            // Names are gathered regardless of subclass, so the set must hold the plain Emp, the
            // Manager and the Temp from persist.
            Set names = new HashSet ();
            for (Iterator itr = ((Set) get (dept, "emps")).iterator ();
                itr.hasNext ();)
                names.add (get (itr.next (), "name"));
            assertEquals (new HashSet (Arrays.asList (new String[]{ "Ann",
                "Max", "Tim" })), names);

            // the vertical subclass, its relations both ways
            Object max = pm.getObjectById (ids[1], true);
            // ids[1] is Max, and the object loaded for that id is an instance of the Manager
            // subclass itself.
            assertEquals ("kodo.jdbcmodel.Manager", max.getClass ().getName ());
            assertEquals (Integer.valueOf (3), get (max, "level"));
            // Within one persistence manager, the relation resolves to the identical department
            // instance already loaded, not to a copy.
            assertSame (dept, get (max, "dept"));
            Object project = ((Set) get (max, "projects")).iterator ().next ();
            assertEquals ("Apollo", get (project, "title"));
            // Looking up the project by its own id must give back the instance reached through the
            // relation.
            assertSame (project, pm.getObjectById (pm.getObjectId (project),
                true));
            // 86400000 ms is one day after the epoch, the hire date persist gives every employee.
            assertEquals (new Date (86400000L), get (max, "hired"));

            // extents of the base class, the flat and the vertical one
            Class emp = type ("Emp");
            // Other tests persist more departments into the same cached store, so count keeps only
            // this test's department. With subclasses, the Emp extent holds Ann, Max and Tim (3);
            // without them it holds only Ann (1); Temp alone gives Tim; Manager with subclasses
            // gives Max.
            assertEquals (3, count (pm.getExtent (emp, true), dept));
            assertEquals (1, count (pm.getExtent (emp, false), dept));
            assertEquals (1, count (pm.getExtent (type ("Temp"), false), dept));
            assertEquals (1, count (pm.getExtent (type ("Manager"), true),
                dept));
        }
        finally
        {
            pm.close ();
        }
    }

    @Test
    public void testUpdateDeleteRollback ()
        throws Exception
    {
        // No notes and no logo; this test needs only the address, the employees and the manager.
        Object[] ids = persist ("Ops", null, null);
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        Object dept = pm.getObjectById (ids[0], true);
        call (dept, "setName", "Sales");
        call (get (dept, "address"), "setCity", "Shelbyville");
        Object max = pm.getObjectById (ids[1], true);
        ((Set) get (dept, "emps")).remove (max);
        pm.deletePersistent (max);
        pm.currentTransaction ().commit ();
        pm.close ();

        // A fresh manager reads the committed state: the new name and city, and two employees
        // where there were three.
        pm = _pmf.getPersistenceManager ();
        dept = pm.getObjectById (ids[0], true);
        assertEquals ("Sales", get (dept, "name"));
        assertEquals ("Shelbyville", get (get (dept, "address"), "city"));
        assertEquals (2, ((Set) get (dept, "emps")).size ());
        assertEquals (2, count (pm.getExtent (type ("Emp"), true), dept));

        // Everything changed in this transaction is rolled back, including nulling the embedded
        // address and deleting an employee. The same instance must then show the committed values
        // again.
        pm.currentTransaction ().begin ();
        call (dept, "setName", "Gone");
        call (dept, "setAddress", null);
        pm.deletePersistent (((Set) get (dept, "emps")).iterator ().next ());
        pm.currentTransaction ().rollback ();
        assertEquals ("Sales", get (dept, "name"));
        assertEquals (2, ((Set) get (dept, "emps")).size ());
        pm.close ();

        // A third manager confirms from the store that the rollback wrote nothing: the address is
        // still present and two employees remain.
        pm = _pmf.getPersistenceManager ();
        dept = pm.getObjectById (ids[0], true);
        assertEquals ("Shelbyville", get (get (dept, "address"), "city"));
        assertEquals (2, count (pm.getExtent (type ("Emp"), true), dept));
        pm.close ();
    }

    @Test
    public void testMapOwners ()
        throws Exception
    {
        // persist gives both departments a desk entry of "100". Only A's map is changed below, so
        // B's map shows whether map entries stay with their owner.
        Object[] a = persist ("A", null, null);
        Object[] b = persist ("B", null, null);
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        ((Map) get (pm.getObjectById (a[0], true), "phones")).put ("desk",
            "1");
        pm.currentTransaction ().commit ();
        pm.currentTransaction ().begin ();
        // A second transaction on the same manager replaces desk with fax, so the committed map of
        // A holds fax=2 only.
        Map phones = (Map) get (pm.getObjectById (a[0], true), "phones");
        phones.remove ("desk");
        phones.put ("fax", "2");
        pm.currentTransaction ().commit ();
        pm.close ();

        pm = _pmf.getPersistenceManager ();
        Map pa = (Map) get (pm.getObjectById (a[0], true), "phones");
        Map pb = (Map) get (pm.getObjectById (b[0], true), "phones");
        assertNull (pa.get ("desk"));
        assertEquals ("2", pa.get ("fax"));
        assertEquals ("100", pb.get ("desk"));
        assertFalse (pb.containsKey ("fax"));
        pm.close ();
    }

    @Test
    public void testEmbedTransientTransactional ()
        throws Exception
    {
        Object[] ids = persist ("Lab", null, null);
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        // The address starts transient. makeTransactional makes it transient-transactional before
        // it is embedded in a persistent department.
        Object address = create ("Address", new Object[]{ "Oak St",
            "Capital City" });
        pm.makeTransactional (address);
        call (pm.getObjectById (ids[0], true), "setAddress", address);
        pm.currentTransaction ().commit ();
        pm.close ();

        pm = _pmf.getPersistenceManager ();
        assertEquals ("Capital City", get (get (pm.getObjectById (ids[0],
            true), "address"), "city"));
        pm.close ();
    }

    @Test
    public void testAttachEmbedded ()
        throws Exception
    {
        // a department detached without address gets a new one; the managed
        // department has none, then one set but not yet flushed
        for (int i = 0; i < 2; i++)
        {
            KodoPersistenceManager pm = (KodoPersistenceManager)
                _pmf.getPersistenceManager ();
            pm.currentTransaction ().begin ();
            // Each pass makes a new department with no address, commits it, then detaches it in a
            // new transaction.
            Object dept = create ("Dept", new Object[]{ "Dev" });
            pm.makePersistent (dept);
            pm.currentTransaction ().commit ();
            Object oid = pm.getObjectId (dept);
            pm.currentTransaction ().begin ();
            Object detached = pm.detach (dept);
            // On the second pass, the managed department gets its own address, which is not
            // flushed before the attach.
            if (i == 1)
                call (dept, "setAddress", create ("Address", new Object[]{
                    "Main St", "Springfield" }));
            call (detached, "setAddress", create ("Address", new Object[]{
                "Elm St", "Ogdenville" }));
            // On both passes, attaching must leave the detached copy's address (Ogdenville) in the
            // store.
            pm.attach (detached);
            pm.currentTransaction ().commit ();
            pm.close ();

            pm = (KodoPersistenceManager) _pmf.getPersistenceManager ();
            assertEquals ("Ogdenville", get (get (pm.getObjectById (oid,
                true), "address"), "city"));
            pm.close ();
        }
    }

    /**
     * Persist a department with everything a department can hold, and
     * commit: returns the ids of the department and of its manager.
     */
    private Object[] persist (String name, String notes, Object logo)
        throws Exception
    {
        // The id is taken under the class lock because _ids is static and shared.
        int id;
        synchronized (JDBCRuntimeTest.class)
        {
            id = ++_ids;
        }
        PersistenceManager pm = _pmf.getPersistenceManager ();
        try
        {
            pm.currentTransaction ().begin ();
            Object dept = create ("Dept", new Object[]{ name });
            call (dept, "setAddress", create ("Address", new Object[]{
                "Main St", "Springfield" }));
            call (dept, "setNotes", notes);
            call (dept, "setLogo", logo);
            ((Map) get (dept, "phones")).put ("desk", "100");
            Object project = create ("Project", new Object[]{
                Integer.valueOf (id), "Apollo" });
            // Order matters to callers: index 0 is Ann (Emp), index 1 is Max (Manager, level 3)
            // and index 2 is Tim (Temp). Only Max's id is returned.
            Object[] emps = new Object[]{
                create ("Emp", new Object[]{ "Ann", Double.valueOf (10) }),
                create ("Manager", new Object[]{ "Max", Double.valueOf (20),
                    Integer.valueOf (3) }),
                create ("Temp", new Object[]{ "Tim", Double.valueOf (5),
                    Integer.valueOf (4) }) };
            for (int i = 0; i < emps.length; i++)
            {
                call (emps[i], "setDept", dept);
                // All three employees get the same hire date, one day after the epoch.
                call (emps[i], "setHired", new Date (86400000L));
                ((Set) get (dept, "emps")).add (emps[i]);
            }
            ((Set) get (emps[0], "projects")).add (project);
            ((Set) get (emps[1], "projects")).add (project);
            Collection items = (Collection) get (dept, "items");
            items.add (create ("Item", new Object[]{ "i1" }));
            items.add (create ("Item", new Object[]{ "i2" }));
            // Only the department is passed to makePersistent; the address, employees, project and
            // items go with it because they are reachable from it.
            pm.makePersistent (dept);
            pm.currentTransaction ().commit ();
            // The ids are read after commit, while the manager is still open; the finally block
            // closes it afterwards.
            return new Object[]{ pm.getObjectId (dept),
                pm.getObjectId (emps[1]) };
        }
        finally
        {
            pm.close ();
        }
    }

    /**
     * The extent's objects in the given department.
     */
    private static int count (Extent extent, Object dept)
        throws Exception
    {
        // Members are compared with == against dept. This matches only when dept was loaded by the
        // same manager that owns the extent, since that manager resolves each relation to its
        // unique instance.
        int count = 0;
        for (Iterator itr = extent.iterator (); itr.hasNext ();)
            if (get (itr.next (), "dept") == dept)
                count++;
        // Releases the extent's open iterators before the count is returned.
        extent.closeAll ();
        return count;
    }

    private Object create (String cls, Object[] args)
        throws Exception
    {
        return TestDB.create (_loader, cls, args);
    }

    private Class type (String cls)
        throws Exception
    {
        // Model classes live in kodo.jdbcmodel. Loading them through _loader gives the same
        // classes that create instantiates.
        return Class.forName ("kodo.jdbcmodel." + cls, true, _loader);
    }
}
