/*
 * Exercises the flat-file store through the JDO API on the enhanced kodo.model classes, each test
 * on its own temporary directory. setUp makes the model loader the context class loader, looks up
 * the three persistent classes and builds a factory through JDOHelper; tearDown closes the factory
 * and restores the loader. The tests create and read model objects through reflection helpers,
 * since the classes exist only in the runtime loader. The Events listener records event types and
 * added ids, so the tests can check both the order of transaction callbacks and what a commit
 * stored.
 */
package kodo.flatfile;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.event.TransactionEvent;
import kodo.event.TransactionListener;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A flat-file factory through JDOHelper; persist, read by
 * id and extent, update, delete; transaction events and fetch settings.
 */
public class FlatFileRuntimeTest
{
    /**
     * Context class loader before setUp, restored in tearDown.
     */
    private ClassLoader _ctx;
    /**
     * Store directory shared by every factory a test makes, so a new factory sees the data of
     * earlier ones.
     */
    private String _dir;
    /**
     * Current factory; testStoreKeepsEarlierRuns replaces it, and tearDown closes whichever one is
     * current.
     */
    private PersistenceManagerFactory _pmf;
    /**
     * Persistent model classes, all loaded from the enhanced model loader.
     */
    private Class _company;
    private Class _person;
    private Class _employee;

    @Before
    public void setUp ()
        throws Exception
    {
        _ctx = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (TestModel.loader ());
        _company = TestModel.type ("Company");
        _person = TestModel.type ("Person");
        _employee = TestModel.type ("Employee");

        _dir = TestModel.tempDir ("runtime").getPath ();
        _pmf = factory ();
    }

    /**
     * A factory on the test's directory, as JDOHelper gives it.
     */
    private PersistenceManagerFactory factory ()
    {
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        conf.setConnectionURL (_dir);
        // JDOHelper reads this property to choose which factory class to call.
        conf.setPersistenceManagerFactoryClass
            (FlatFilePersistenceManagerFactory.class.getName ());
        // testFetchConfiguration checks these values on the managers.
        conf.setFetchGroups ("graph");
        conf.setFetchBatchSize (25);
        // The result is discarded; the factory returned is the one JDOHelper builds from the same
        // settings as properties.
        FlatFilePersistenceManagerFactory.getPersistenceManagerFactory (conf);
        return JDOHelper.getPersistenceManagerFactory (conf.toProperties ());
    }

    @After
    public void tearDown ()
    {
        _pmf.close ();
        Thread.currentThread ().setContextClassLoader (_ctx);
    }

    @Test
    public void testPersistReadUpdateDelete ()
        throws Exception
    {
        // persist a company with a person and an employee
        KodoPersistenceManager pm = (KodoPersistenceManager)
            _pmf.getPersistenceManager ();
        // Registered before begin, so AFTER_BEGIN is recorded.
        Events events = new Events ();
        pm.registerListener (events);
        pm.currentTransaction ().begin ();
        Object acme = _company.getConstructor (new Class[]{ String.class }).
            newInstance (new Object[]{ "Acme" });
        Object ann = _person.getConstructor (new Class[]
            { String.class, int.class }).newInstance (new Object[]
            { "Ann", new Integer (30) });
        Object bob = _employee.getConstructor (new Class[]
            { String.class, int.class, double.class }).newInstance
            (new Object[]{ "Bob", new Integer (40), new Double (10) });
        // Both the employer references and the employees collection are set, so the relation
        // agrees on both sides before persisting.
        call (ann, "setEmployer", acme);
        call (bob, "setEmployer", acme);
        ((Collection) call (acme, "getEmployees")).addAll (Arrays.asList
            (new Object[]{ ann, bob }));
        pm.makePersistentAll (new Object[]{ acme, ann, bob });
        pm.currentTransaction ().commit ();
        // Ids are read after commit and before close.
        Object acmeId = pm.getObjectId (acme);
        Object annId = pm.getObjectId (ann);
        Object bobId = pm.getObjectId (bob);
        pm.close ();

        // Six events in this order: begin, before commit, the flush pair, after commit, then state
        // transitions.
        assertEquals (Arrays.asList (new Integer[]{
            new Integer (TransactionEvent.AFTER_BEGIN),
            new Integer (TransactionEvent.BEFORE_COMMIT),
            new Integer (TransactionEvent.BEFORE_FLUSH),
            new Integer (TransactionEvent.AFTER_FLUSH),
            new Integer (TransactionEvent.AFTER_COMMIT),
            new Integer (TransactionEvent.AFTER_STATE_TRANSITIONS) }),
            events.types);
        // Compared as sets, because the order of the added ids is not checked.
        assertEquals (new HashSet (Arrays.asList (new Object[]
            { acmeId, annId, bobId })), new HashSet (events.added));

        // a new manager reads them by id and by extent
        pm = (KodoPersistenceManager) _pmf.getPersistenceManager ();
        // A new manager, so the reads come from the store and not from the first manager's
        // instances.
        Object bob2 = pm.getObjectById (bobId, true);
        // Stored as an Employee, Bob comes back as an Employee and not as a Person.
        assertSame (_employee, bob2.getClass ());
        assertEquals ("Bob", call (bob2, "getName"));
        assertEquals ("Acme", call (call (bob2, "getEmployer"), "getName"));
        // A non-validating lookup returns the instance this manager already holds, the one that
        // Bob's employer reference resolved to.
        assertSame (call (bob2, "getEmployer"), pm.getObjectById (acmeId,
            false));
        assertEquals (2, ((Collection) call (pm.getObjectById (acmeId, true),
            "getEmployees")).size ());
        // With subclasses included the extent holds Ann and Bob; without them it holds only exact
        // Person instances, so Bob is left out.
        assertEquals (new HashSet (Arrays.asList (new String[]
            { "Ann", "Bob" })), names (pm.getExtent (_person, true)));
        assertEquals (new HashSet (Arrays.asList (new String[]{ "Ann" })),
            names (pm.getExtent (_person, false)));

        // update, then delete
        pm.currentTransaction ().begin ();
        // Ann's age goes from 30 to 31 in a transaction of its own.
        _person.getMethod ("setAge", new Class[]{ int.class }).invoke
            (pm.getObjectById (annId, true), new Object[]{ new Integer (31) });
        pm.currentTransaction ().commit ();
        pm.currentTransaction ().begin ();
        Object acme2 = pm.getObjectById (acmeId, true);
        ((Collection) call (acme2, "getEmployees")).remove (bob2);
        pm.deletePersistent (bob2);
        pm.currentTransaction ().commit ();
        pm.close ();

        pm = (KodoPersistenceManager) _pmf.getPersistenceManager ();
        // The age update reached the store.
        assertEquals (new Integer (31), call (pm.getObjectById (annId, true),
            "getAge"));
        // the update kept the reference it did not load
        assertEquals ("Acme", call (call (pm.getObjectById (annId, true),
            "getEmployer"), "getName"));
        // Only Ann remains among the persons after the delete.
        assertEquals (new HashSet (Arrays.asList (new String[]{ "Ann" })),
            names (pm.getExtent (_person, true)));
        try
        {
            // The deleted Bob must no longer be found.
            pm.getObjectById (bobId, true);
            fail ();
        }
        catch (JDOObjectNotFoundException onfe)
        {
        }
        pm.close ();
    }

    /**
     * A new factory on the same directory that stores before it reads
     * keeps the objects an earlier one stored.
     */
    @Test
    public void testStoreKeepsEarlierRuns ()
        throws Exception
    {
        // Each pass closes the factory, opens a new one on the same directory and stores one
        // company: first C0, then C1.
        for (int run = 0; run < 2; run++)
        {
            _pmf.close ();
            _pmf = factory ();
            PersistenceManager pm = _pmf.getPersistenceManager ();
            pm.currentTransaction ().begin ();
            pm.makePersistent (_company.getConstructor (new Class[]
                { String.class }).newInstance (new Object[]{ "C" + run }));
            pm.currentTransaction ().commit ();
            pm.close ();
        }
        _pmf.close ();
        // A third factory must read both companies, so the second store did not replace the first.
        _pmf = factory ();
        PersistenceManager pm = _pmf.getPersistenceManager ();
        assertEquals (new HashSet (Arrays.asList (new String[]
            { "C0", "C1" })), names (pm.getExtent (_company, true)));
        pm.close ();
    }

    @Test
    public void testFetchConfiguration ()
    {
        KodoPersistenceManager pm = (KodoPersistenceManager)
            _pmf.getPersistenceManager ();
        FetchConfiguration fetch = pm.getFetchConfiguration ();
        // Batch size 25 and the graph group come from the factory configuration.
        assertEquals (25, fetch.getFetchBatchSize ());
        assertTrue (fetch.hasFetchGroup ("graph"));

        // changes stay with this manager and reach its new extents
        fetch.addFetchGroup ("extra");
        fetch.setFetchBatchSize (5);
        // An extent made after the change carries the manager's current settings.
        FetchConfiguration ext = ((KodoExtent) pm.getExtent (_person, true)).
            getFetchConfiguration ();
        assertTrue (ext.hasFetchGroup ("extra"));
        assertEquals (5, ext.getFetchBatchSize ());
        KodoPersistenceManager pm2 = (KodoPersistenceManager)
            _pmf.getPersistenceManager ();
        // Another manager from the same factory starts from the factory settings, without extra.
        assertFalse (pm2.getFetchConfiguration ().hasFetchGroup ("extra"));
        pm2.close ();
        pm.close ();
    }

    @Test
    public void testTransactionRules ()
        throws Exception
    {
        PersistenceManager pm = _pmf.getPersistenceManager ();
        Transaction tx = pm.currentTransaction ();
        assertSame (pm, tx.getPersistenceManager ());

        // the flat-file store has only datastore transactions
        assertTrue (_pmf.getOptimistic ());
        // The factory reports optimistic as true, but the transaction stays non-optimistic.
        assertFalse (tx.getOptimistic ());
        try
        {
            // Switching to optimistic is refused with JDOUnsupportedOptionException.
            tx.setOptimistic (true);
            fail ();
        }
        catch (JDOUnsupportedOptionException uoe)
        {
        }

        Object acme = _company.getConstructor (new Class[]{ String.class }).
            newInstance (new Object[]{ "Acme" });
        try
        {
            // makePersistent without an active transaction throws JDOUserException.
            pm.makePersistent (acme);
            fail ();
        }
        catch (JDOUserException jue)
        {
        }
        try
        {
            // commit with no active transaction is refused in the same way.
            tx.commit ();
            fail ();
        }
        catch (JDOUserException jue)
        {
        }

        // Registered after the failed calls, so they leave no events behind.
        Events events = new Events ();
        ((KodoPersistenceManager) pm).registerListener (events);
        tx.begin ();
        pm.makePersistent (acme);
        try
        {
            // Closing a manager while its transaction is active is refused.
            pm.close ();
            fail ();
        }
        catch (JDOUserException jue)
        {
        }
        tx.rollback ();
        // After rollback the new object is transient again and has no manager.
        assertNull (JDOHelper.getPersistenceManager (acme));
        // A rollback records only three events, with no flush or commit events.
        assertEquals (Arrays.asList (new Integer[]{
            new Integer (TransactionEvent.AFTER_BEGIN),
            new Integer (TransactionEvent.AFTER_ROLLBACK),
            new Integer (TransactionEvent.AFTER_STATE_TRANSITIONS) }),
            events.types);
        pm.close ();
        // With no transaction active, close now succeeds.
        assertTrue (pm.isClosed ());
    }

    /**
     * The names of the objects of an extent.
     */
    private static Collection names (Extent extent)
        throws Exception
    {
        // A set, so the order and any duplicates of the extent do not matter.
        Collection names = new HashSet ();
        for (Iterator itr = extent.iterator (); itr.hasNext ();)
            names.add (call (itr.next (), "getName"));
        // Closes the iterators the extent has opened.
        extent.closeAll ();
        return names;
    }

    private static Object call (Object o, String name)
        throws Exception
    {
        return invoke (o, name, new Class[0], new Object[0]);
    }

    private static Object call (Object o, String name, Object arg)
        throws Exception
    {
        // The parameter type is the runtime class of arg, so arg must be non-null and the method
        // must be declared with exactly that class.
        return invoke (o, name, new Class[]{ arg.getClass () },
            new Object[]{ arg });
    }

    private static Object invoke (Object o, String name, Class[] types,
        Object[] args)
        throws Exception
    {
        try
        {
            return o.getClass ().getMethod (name, types).invoke (o, args);
        }
        catch (InvocationTargetException ite)
        {
            // Rethrows the exception the invoked method threw, not the reflective wrapper.
            throw (Exception) ite.getTargetException ();
        }
    }

    /**
     * Records the event types, and the added oids at commit.
     */
    private static class Events
        implements TransactionListener
    {
        /**
         * Event type codes as Integers, in the order the callbacks arrive.
         */
        public final List types = new ArrayList ();
        /**
         * Ids are added only at afterCommit, so after a rollback this stays empty.
         */
        public final Collection added = new ArrayList ();

        private void add (TransactionEvent e)
        {
            types.add (new Integer (e.getType ()));
        }

        public void afterBegin (TransactionEvent e)
        {
            add (e);
        }

        public void beforeFlush (TransactionEvent e)
        {
            add (e);
        }

        public void afterFlush (TransactionEvent e)
        {
            add (e);
        }

        public void beforeCommit (TransactionEvent e)
        {
            add (e);
        }

        public void afterCommit (TransactionEvent e)
        {
            add (e);
            // Takes the ids of the objects the committed transaction added.
            added.addAll (e.getAddedObjectIds ());
        }

        public void afterRollback (TransactionEvent e)
        {
            add (e);
        }

        public void afterStateTransitions (TransactionEvent e)
        {
            add (e);
        }
    }
}
